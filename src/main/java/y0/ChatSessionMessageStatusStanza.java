/*
 * Builds a get request for the message states of a sequence range in a session, and decodes the
 * reply as a ChatSessionMessageStatusGetResponse.
 */
package y0;

import com.asim.protobuf.Akeychat;

import iq.ProtobufIQ;

/** Pulls the states of the messages startSeqNo..endSeqNo of a conversation (op chatsession.message.status.get). */
public class ChatSessionMessageStatusStanza extends ProtobufIQ {
    private static final String OP = "chatsession.message.status.get";

    static {
        // A lambda is used because the reply constructor also takes the op, so this registration
        // passes its own op to it.
        registerReply(OP, reply -> new ChatSessionMessageStatusStanza(OP, reply));
    }

    public ChatSessionMessageStatusStanza(String sessionId, long startSeqNo, long endSeqNo) {
        this(OP, sessionId, startSeqNo, endSeqNo);
    }

    /**
     * This protected constructor takes the op as a parameter, so a subclass can send the same
     * request body under another op; FeedbackSessionMessageStatusStanza does this with
     * feedbacksession.message.status.get.
     */
    protected ChatSessionMessageStatusStanza(String op, String sessionId, long startSeqNo, long endSeqNo) {
        super(op, Type.get, Akeychat.ChatSessionMessageStatusGetRequest.newBuilder()
                .setSessionId(sessionId)
                .setStartSeqNo(startSeqNo)
                .setEndSeqNo(endSeqNo)
                .build());
    }

    protected ChatSessionMessageStatusStanza(String op, byte[] reply) {
        super(op, reply);
    }

    public Akeychat.ChatSessionMessageStatusGetResponse getmResponse() {
        return parseReply(Akeychat.ChatSessionMessageStatusGetResponse.parser());
    }
}
