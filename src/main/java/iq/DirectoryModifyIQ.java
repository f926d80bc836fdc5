/*
 * Sends a set request carrying a folder id and a level. The class's static block registers the
 * reply provider before the first request, and getResponse parses the reply bytes.
 */
package iq;

import com.asim.protobuf.Akeychat;

/** Moves a folder of the cloud messages to another level (op miyun.directory.modify). */
public class DirectoryModifyIQ extends ProtobufIQ {
    private static final String OP = "miyun.directory.modify";

    static {
        registerReply(OP, DirectoryModifyIQ::new);
    }

    /**
     * The id is a String here, while the create and delete requests take a long.
     */
    public DirectoryModifyIQ(String directoryId, long level) {
        super(OP, Type.set, Akeychat.MiyunDirectoryModifyRequest.newBuilder()
                .setDirectoryId(directoryId)
                .setLevel(level)
                .build());
    }

    private DirectoryModifyIQ(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null for an error reply or for unparseable bytes.
     */
    public Akeychat.MiyunDirectoryModifyResponse getResponse() {
        return parseReply(Akeychat.MiyunDirectoryModifyResponse.parser());
    }
}
