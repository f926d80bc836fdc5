/*
 * Sends a set request with the folder id. The static block registers the reply provider when the
 * class loads, and that provider builds the reply through the private byte constructor.
 */
package iq;

import com.asim.protobuf.Akeychat;

/** Deletes a folder of the cloud messages (op miyun.directory.delete). */
public class DeleteClassifyStanza extends ProtobufIQ {
    private static final String OP = "miyun.directory.delete";

    static {
        registerReply(OP, DeleteClassifyStanza::new);
    }

    public DeleteClassifyStanza(long directoryId) {
        super(OP, Type.set, Akeychat.MiyunDirectoryDeleteRequest.newBuilder()
                .setDirectoryId(directoryId)
                .build());
    }

    private DeleteClassifyStanza(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null when the reply is an error or its bytes do not parse as a delete response.
     */
    public Akeychat.MiyunDirectoryDeleteResponse getResponse() {
        return parseReply(Akeychat.MiyunDirectoryDeleteResponse.parser());
    }
}
