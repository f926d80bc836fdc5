/*
 * Builds a get request for op chatsession.message.get from a session id, a start sequence number
 * and a signed count. The private byte-array constructor is registered as the reply factory for
 * the op, and getmResponse decodes the reply as a ChatSessionMessageGetResponse.
 */
package y0;

import com.asim.protobuf.Akeychat;

import iq.ProtobufIQ;

/**
 * Pulls messages of a conversation (op chatsession.message.get): signedCount > 0 takes that many from
 * startSeqNo upward, signedCount < 0 from startSeqNo downward.
 */
public class ChatSessionMessageStanza extends ProtobufIQ {
    private static final String OP = "chatsession.message.get";

    static {
        registerReply(OP, ChatSessionMessageStanza::new);
    }

    public ChatSessionMessageStanza(String sessionId, long startSeqNo, long signedCount) {
        // signedCount comes in as a long but the request field takes an int, so it is narrowed
        // here; its sign still chooses the direction.
        super(OP, Type.get, Akeychat.ChatSessionMessageGetRequest.newBuilder()
                .setSessionId(sessionId)
                .setStartSeqNo(startSeqNo)
                .setSignedCount((int) signedCount)
                .build());
    }

    private ChatSessionMessageStanza(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.ChatSessionMessageGetResponse getmResponse() {
        return parseReply(Akeychat.ChatSessionMessageGetResponse.parser());
    }
}
