/*
 * Builds a set request for op complaint.cancel.bulk whose CancelComplaintRequest carries every
 * given complaint id. The private byte-array constructor is the factory registered for that op,
 * and getMResponse decodes those reply bytes as a CanceledComplainResponse through parseReply.
 */
package y0;

import com.asim.protobuf.Akeychat;

import java.util.List;

import iq.ProtobufIQ;

/** Asks to cancel several complaints against the account (op complaint.cancel.bulk); answered like CancelComplaintIQ. */
public class BulkCancelComplaintIQ extends ProtobufIQ {
    private static final String OP = "complaint.cancel.bulk";

    static {
        registerReply(OP, BulkCancelComplaintIQ::new);
    }

    public BulkCancelComplaintIQ(List<String> complaintIds) {
        super(OP, Type.set, Akeychat.CancelComplaintRequest.newBuilder()
                .addAllComplaintIds(complaintIds)
                .build());
    }

    private BulkCancelComplaintIQ(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.CanceledComplainResponse getMResponse() {
        return parseReply(Akeychat.CanceledComplainResponse.parser());
    }
}
