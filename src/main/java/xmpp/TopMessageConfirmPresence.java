package xmpp;

import android.util.Base64;

import com.asim.protobuf.Akeychat;
import com.google.protobuf.InvalidProtocolBufferException;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;

import ak.im.utils.Log;

/**
 * The data of a presence from the server telling that top (mention) messages of a group conversation were
 * confirmed, on another device of the account: {@code <akeychat xmlns="akeychat:presence:topmessage.confirm">BASE64(GroupTopMessageConfirmPresence)</akeychat>}.
 */
public class TopMessageConfirmPresence {
    public static final String ELEMENT = "akeychat";
    public static final String NAMESPACE = "akeychat:presence:topmessage.confirm";

    private final Akeychat.GroupTopMessageConfirmPresence data;

    private TopMessageConfirmPresence(Akeychat.GroupTopMessageConfirmPresence data) {
        this.data = data;
    }

    /** The received presence as an TopMessageConfirmPresence, or null when it does not carry the confirmation. */
    public static TopMessageConfirmPresence from(Presence presence) {
        ExtensionElement element = presence.getExtension(ELEMENT, NAMESPACE);
        if (!(element instanceof StandardExtensionElement)) {
            return null;
        }
        String text = ((StandardExtensionElement) element).getText();
        try {
            byte[] bytes = text == null ? new byte[0] : Base64.decode(text.trim(), Base64.DEFAULT);
            return new TopMessageConfirmPresence(Akeychat.GroupTopMessageConfirmPresence.parseFrom(bytes));
        } catch (InvalidProtocolBufferException | IllegalArgumentException e) {
            Log.w("TopMessageConfirmPresence", "bad top message confirm presence: " + e.getMessage());
            return null;
        }
    }

    public Akeychat.GroupTopMessageConfirmPresence getPresenceProtoData() {
        return data;
    }
}
