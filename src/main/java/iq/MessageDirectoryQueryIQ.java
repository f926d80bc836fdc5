/*
 * Sends a get request for a time range, page size, keyword and sort order. The static block
 * registers the reply provider at class load, and getResponse parses the reply's bytes.
 */
package iq;

import com.asim.protobuf.Akeychat;

/** Searches the cloud messages sent between startTime and endTime, ms, by keyword (op miyun.message.query). */
public class MessageDirectoryQueryIQ extends ProtobufIQ {
    private static final String OP = "miyun.message.query";

    static {
        registerReply(OP, MessageDirectoryQueryIQ::new);
    }

    /**
     * A null keyword becomes an empty string, since protobuf setters reject null. The sort type is
     * passed unchecked and must not be null.
     */
    public MessageDirectoryQueryIQ(long startTime, long endTime, int pageSize, String keyword, Akeychat.ResultSortType sortType) {
        super(OP, Type.get, Akeychat.MiyunMessageDirectoryQueryRequest.newBuilder()
                .setStartTime(startTime)
                .setEndTime(endTime)
                .setPageSize(pageSize)
                .setKeyword(keyword == null ? "" : keyword)
                .setSortType(sortType)
                .build());
    }

    private MessageDirectoryQueryIQ(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null when the reply is an error or its bytes are not this response.
     */
    public Akeychat.MiyunMessageDirectoryQueryResponse getResponse() {
        return parseReply(Akeychat.MiyunMessageDirectoryQueryResponse.parser());
    }
}
