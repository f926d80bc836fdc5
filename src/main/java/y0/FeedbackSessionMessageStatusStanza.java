package y0;

/** Pulls the message states of a feedback conversation (op feedbacksession.message.status.get); the reply is a ChatSessionMessageStatusStanza. */
public class FeedbackSessionMessageStatusStanza extends ChatSessionMessageStatusStanza {
    private static final String OP = "feedbacksession.message.status.get";

    static {
        registerReply(OP, reply -> new FeedbackSessionMessageStatusStanza(reply));
    }

    public FeedbackSessionMessageStatusStanza(String sessionId, long startSeqNo, long endSeqNo) {
        super(OP, sessionId, startSeqNo, endSeqNo);
    }

    private FeedbackSessionMessageStatusStanza(byte[] reply) {
        super(OP, reply);
    }
}
