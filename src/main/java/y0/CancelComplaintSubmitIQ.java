package y0;

import com.asim.protobuf.Akeychat;

import iq.ProtobufIQ;

/** Confirms a complaint cancellation with the SMS code (op complaint.cancel.submit); reqid is the one the server answered, or the complaint id. */
public class CancelComplaintSubmitIQ extends ProtobufIQ {
    private static final String OP = "complaint.cancel.submit";

    static {
        registerReply(OP, CancelComplaintSubmitIQ::new);
    }

    public CancelComplaintSubmitIQ(String reqid, String smsCode) {
        super(OP, Type.set, Akeychat.CancelComplaintSubmitRequest.newBuilder()
                .setReqid(reqid)
                .setSmsCode(smsCode)
                .build());
    }

    private CancelComplaintSubmitIQ(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.CanceledComplainResponse getmResponse() {
        return parseReply(Akeychat.CanceledComplainResponse.parser());
    }
}
