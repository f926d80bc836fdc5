package presence;

import android.util.Base64;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;

import ak.im.utils.Log;

/**
 * The data of a presence from the server telling that group messages were marked for attention or the mark was
 * taken off: {@code <akeychat xmlns="akeychat:presence:attention">BASE64(AttentionMessageManagementPresence)</akeychat>}.
 */
public class AttentionPresence {
    public static final String ELEMENT = "akeychat";
    public static final String NAMESPACE = "akeychat:presence:attention";

    private final Akeychat.AttentionMessageManagementPresence data;

    private AttentionPresence(Akeychat.AttentionMessageManagementPresence data) {
        this.data = data;
    }

    /** The received presence as an AttentionPresence, or null when it does not carry the attention data. */
    public static AttentionPresence from(Presence presence) {
        ExtensionElement element = presence.getExtension(ELEMENT, NAMESPACE);
        if (!(element instanceof StandardExtensionElement)) {
            return null;
        }
        String text = ((StandardExtensionElement) element).getText();
        try {
            byte[] bytes = text == null ? new byte[0] : Base64.decode(text.trim(), Base64.DEFAULT);
            return new AttentionPresence(Akeychat.AttentionMessageManagementPresence.parseFrom(bytes));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            Log.w("AttentionPresence", "bad attention presence: " + e.getMessage());
            return null;
        }
    }

    public Akeychat.AttentionMessageManagementPresence getPresenceProtoData() {
        return data;
    }
}
