/*
 * Sends a get request with no body. Passing null makes ManagerIQ carry no payload, so the child
 * element goes out empty, and the answer is parsed by getmDelSessionResult.
 */
package iq;

import com.asim.protobuf.Akeychat;

/** Asks for the account's ongoing VoIP or conference call (op voip.session.query). */
public class VoipSessionQueryIQ extends ProtobufIQ {
    private static final String OP = "voip.session.query";

    static {
        registerReply(OP, VoipSessionQueryIQ::new);
    }

    public VoipSessionQueryIQ() {
        super(OP, Type.get, null);
    }

    private VoipSessionQueryIQ(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null when the reply is an error or does not parse as a session query response.
     */
    public Akeychat.VoipUserSessionQueryResponse getmDelSessionResult() {
        return parseReply(Akeychat.VoipUserSessionQueryResponse.parser());
    }
}
