/*
 * Declares the three kinds of forwarded content: a chat message, an imported file and an exported
 * file.
 */
package ak.im.uitls.newtransform;

/** Kinds of forwarded content. */
public class NewTransformData {
    public enum AKCForwardContentType {
        AKCForwardContentType_Message,
        AKCForwardContentType_ImportFile,
        AKCForwardContentType_ExportFile
    }
}
