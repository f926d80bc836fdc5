package y0;

import com.asim.protobuf.Akeychat;

import java.util.Collections;

import iq.ProtobufIQ;

/** Asks to cancel a complaint against the account (op complaint.cancel); the server sends an SMS code and answers its reqid. */
public class CancelComplaintIQ extends ProtobufIQ {
    private static final String OP = "complaint.cancel";

    static {
        registerReply(OP, CancelComplaintIQ::new);
    }

    public CancelComplaintIQ(String complaintId) {
        super(OP, Type.set, Akeychat.CancelComplaintRequest.newBuilder()
                .addAllComplaintIds(Collections.singletonList(complaintId))
                .build());
    }

    private CancelComplaintIQ(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.CanceledComplainResponse getmResponse() {
        return parseReply(Akeychat.CanceledComplainResponse.parser());
    }
}
