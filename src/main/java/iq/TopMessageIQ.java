/*
 * Sends a set request with a conversation id and the seq numbers to confirm. The static block
 * registers the reply provider at class load, and getmResponse parses the reply.
 */
package iq;

import com.asim.protobuf.Akeychat;

import java.util.List;

/** Confirms top (mention) messages of a group conversation as seen (op topmessage.confirm). */
public class TopMessageIQ extends ProtobufIQ {
    private static final String OP = "topmessage.confirm";

    static {
        registerReply(OP, TopMessageIQ::new);
    }

    /**
     * The seq numbers go into the repeated field in list order, and an empty list confirms none.
     */
    public TopMessageIQ(String sessionId, List<Long> seqNos) {
        super(OP, Type.set, Akeychat.TopMessageConfirmRequest.newBuilder()
                .setSessionId(sessionId)
                .addAllSeqNos(seqNos)
                .build());
    }

    private TopMessageIQ(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null for an error reply or for bytes that are not this response.
     */
    public Akeychat.TopMessageConfirmResponse getmResponse() {
        return parseReply(Akeychat.TopMessageConfirmResponse.parser());
    }
}
