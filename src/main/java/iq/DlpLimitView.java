/*
 * Sends a get request for one page of the files in a category. The reply provider is registered
 * when the class loads, and getResponse parses the answer held by the reply object.
 */
package iq;

import com.asim.protobuf.Akeychat;

/** Pages through the stored files of a category for storage (capacity) management (op capacitymanagement.get). */
public class DlpLimitView extends ProtobufIQ {
    private static final String OP = "capacitymanagement.get";

    static {
        registerReply(OP, DlpLimitView::new);
    }

    /**
     * A null jid or direction is sent as an empty string, because generated protobuf setters throw
     * on null. The category and sort type must therefore be non-null.
     */
    public DlpLimitView(String category, String jid, long start, int size, String direction, Akeychat.ResultSortType sortType) {
        super(OP, Type.get, Akeychat.CapacityManagementGetRequest.newBuilder()
                .setCategory(category)
                .setJid(jid == null ? "" : jid)
                .setStart(start)
                .setSize(size)
                .setDirection(direction == null ? "" : direction)
                .setSortType(sortType)
                .build());
    }

    private DlpLimitView(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null for an error reply or for bytes that do not parse as this response.
     */
    public Akeychat.CapacityManagementGetResponse getResponse() {
        return parseReply(Akeychat.CapacityManagementGetResponse.parser());
    }
}
