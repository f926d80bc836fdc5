/*
 * Sends a set request with the target folder id and the seq numbers to move. The reply provider is
 * registered when the class loads, and getResponse parses the answer bytes.
 */
package iq;

import com.asim.protobuf.Akeychat;

import java.util.List;

/** Moves cloud messages, by seq number, into a folder (op miyun.message.reset). */
public class ResetMsgsDirectoryIQ extends ProtobufIQ {
    private static final String OP = "miyun.message.reset";

    static {
        registerReply(OP, ResetMsgsDirectoryIQ::new);
    }

    /**
     * Seq numbers are added in list order, and an empty list moves nothing into the folder.
     */
    public ResetMsgsDirectoryIQ(long directoryId, List<Long> seqNos) {
        super(OP, Type.set, Akeychat.MiyunMessageDirectoryResetRequest.newBuilder()
                .setDirectoryId(directoryId)
                .addAllSeqNos(seqNos)
                .build());
    }

    private ResetMsgsDirectoryIQ(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null for an error reply or for unparseable bytes.
     */
    public Akeychat.MiyunMessageDirectoryResetResponse getResponse() {
        return parseReply(Akeychat.MiyunMessageDirectoryResetResponse.parser());
    }
}
