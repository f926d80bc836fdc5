package iq;

import android.util.Base64;

import com.google.protobuf.MessageLite;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import ak.im.module.AKStrException;
import ak.im.sdk.manager.XMPPConnectionManager;

/**
 * A protobuf IQ of the managers: {@code <akeychat xmlns="akeychat:iq:<op>">BASE64</akeychat>} sent to
 * the server domain; the reply has the same element and namespace and is parsed into this class.
 */
public class ManagerIQ extends IQ {
    public static final String ELEMENT = "akeychat";
    public static final String NAMESPACE_PREFIX = "akeychat:iq:";

    private static final Set<String> registeredOps = Collections.newSetFromMap(new ConcurrentHashMap<>());

    private final byte[] payload;

    public ManagerIQ(String op, Type type, byte[] payload) {
        super(ELEMENT, NAMESPACE_PREFIX + op);
        setType(type);
        this.payload = payload;
    }

    /** The protobuf bytes carried by this IQ (empty when there are none). */
    public byte[] getPayload() {
        return payload == null ? new byte[0] : payload;
    }

    @Override
    protected IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        xml.rightAngleBracket();
        if (payload != null && payload.length > 0) {
            xml.append(Base64.encodeToString(payload, Base64.NO_WRAP));
        }
        return xml;
    }

    /**
     * Sends one request and waits for the reply. A missing connection, an error reply or no reply
     * in the Smack reply timeout throws.
     *
     * @return the reply's protobuf bytes
     */
    public static byte[] query(String op, Type type, MessageLite request) throws Exception {
        XMPPConnection connection = XMPPConnectionManager.Companion.getInstance().getConnection();
        if (connection == null || !connection.isAuthenticated()) {
            throw new AKStrException("not connected, " + op + " not sent");
        }
        registerProvider(op);
        ManagerIQ iq = new ManagerIQ(op, type, request == null ? null : request.toByteArray());
        iq.setTo(connection.getXMPPServiceDomain());
        IQ reply = connection.createStanzaCollectorAndSend(iq).nextResultOrThrow();
        if (!(reply instanceof ManagerIQ)) {
            throw new AKStrException("unexpected reply to " + op + ": " + reply);
        }
        return ((ManagerIQ) reply).getPayload();
    }

    private static void registerProvider(String op) {
        if (registeredOps.add(op)) {
            ProviderManager.addIQProvider(ELEMENT, NAMESPACE_PREFIX + op, new Provider());
        }
    }

    private static final class Provider extends IQProvider<ManagerIQ> {
        @Override
        public ManagerIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
            String namespace = parser.getNamespace();
            String text = parser.nextText();
            byte[] data = text == null || text.trim().isEmpty() ? new byte[0] : Base64.decode(text.trim(), Base64.DEFAULT);
            return new ManagerIQ(namespace.substring(NAMESPACE_PREFIX.length()), Type.result, data);
        }
    }
}
