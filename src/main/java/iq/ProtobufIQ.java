package iq;

import android.util.Base64;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.xmlpull.v1.XmlPullParser;

import ak.im.utils.Log;

/**
 * A protobuf IQ ({@code <akeychat xmlns="akeychat:iq:<op>">BASE64</akeychat>}, PROTOCOL.md section 4)
 * whose reply is parsed into the request's own class: each subclass registers its op with
 * {@link #registerReply} when it is loaded, so the provider is in place before the first request goes out.
 */
public abstract class ProtobufIQ extends ManagerIQ {
    /** Makes the reply object of an op from the reply's protobuf bytes. */
    public interface ReplyFactory {
        ProtobufIQ create(byte[] payload);
    }

    protected ProtobufIQ(String op, Type type, MessageLite request) {
        super(op, type, request == null ? null : request.toByteArray());
    }

    /** The reply of op, carrying the protobuf bytes of the answer. */
    protected ProtobufIQ(String op, byte[] payload) {
        super(op, Type.result, payload);
    }

    /** The answer as the op's reply message; null for an error reply or bytes that are not that message. */
    protected <R> R parseReply(Parser<R> parser) {
        if (getType() == Type.error) {
            return null;
        }
        try {
            return parser.parseFrom(getPayload());
        } catch (InvalidProtocolBufferException e) {
            Log.w("ProtobufIQ", "bad reply to " + getChildElementNamespace() + ": " + e.getMessage());
            return null;
        }
    }

    protected static void registerReply(String op, ReplyFactory factory) {
        ProviderManager.addIQProvider(ELEMENT, NAMESPACE_PREFIX + op, new IQProvider<ProtobufIQ>() {
            @Override
            public ProtobufIQ parse(XmlPullParser parser, int initialDepth) throws Exception {
                String text = parser.nextText();
                byte[] payload = text == null || text.trim().isEmpty() ? new byte[0] : Base64.decode(text.trim(), Base64.DEFAULT);
                return factory.create(payload);
            }
        });
    }
}
