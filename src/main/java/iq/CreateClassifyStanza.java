package iq;

import com.asim.protobuf.Akeychat;

/** Creates a folder of the cloud messages under parentId, 0 = top (op miyun.directory.create); the reply has its id. */
public class CreateClassifyStanza extends ProtobufIQ {
    private static final String OP = "miyun.directory.create";

    static {
        registerReply(OP, CreateClassifyStanza::new);
    }

    public CreateClassifyStanza(String name, long parentId) {
        super(OP, Type.set, Akeychat.MiyunDirectoryCreateRequest.newBuilder()
                .setName(name)
                .setParentId(parentId)
                .build());
    }

    private CreateClassifyStanza(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.MiyunDirectoryCreateResponse getResponse() {
        return parseReply(Akeychat.MiyunDirectoryCreateResponse.parser());
    }
}
