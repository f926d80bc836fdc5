/*
 * Builds the receipt element that Smack adds to a stanza; the element name and namespace come from
 * the constants, and only id varies between instances.
 */
package extension;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.util.XmlStringBuilder;

/** Acknowledges a received message to the server: {@code <received xmlns="akeychat:receipt" id="<message unique id>"/>}. */
public class ReceiptExtension implements ExtensionElement {
    public static final String ELEMENT = "received";
    public static final String NAMESPACE = "akeychat:receipt";

    private String id;

    public void setId(String id) {
        this.id = id;
    }

    @Override
    public String getElementName() {
        return ELEMENT;
    }

    @Override
    public String getNamespace() {
        return NAMESPACE;
    }

    @Override
    public XmlStringBuilder toXML(String enclosingNamespace) {
        XmlStringBuilder xml = new XmlStringBuilder(this);
        // optAttribute skips a null id, so the element has no id unless setId ran first;
        // closeEmptyElement then makes it self-closing.
        xml.optAttribute("id", id);
        xml.closeEmptyElement();
        return xml;
    }
}
