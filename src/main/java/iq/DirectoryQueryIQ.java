package iq;

import com.asim.protobuf.Akeychat;

/** Lists the folders of the cloud messages whose name contains keyword, "" = all (op miyun.directory.query). */
public class DirectoryQueryIQ extends ProtobufIQ {
    private static final String OP = "miyun.directory.query";

    static {
        registerReply(OP, DirectoryQueryIQ::new);
    }

    public DirectoryQueryIQ(String keyword) {
        super(OP, Type.get, Akeychat.MiyunDirectoryQueryRequest.newBuilder()
                .setKeyword(keyword)
                .build());
    }

    private DirectoryQueryIQ(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.MiyunDirectoryQueryResponse getResponse() {
        return parseReply(Akeychat.MiyunDirectoryQueryResponse.parser());
    }
}
