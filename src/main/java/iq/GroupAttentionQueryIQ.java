package iq;

import com.asim.protobuf.Akeychat;

/** Pulls the messages of a group conversation marked for attention between beginTime and endTime, ms (op groupattention.message.get). */
public class GroupAttentionQueryIQ extends ProtobufIQ {
    private static final String OP = "groupattention.message.get";

    static {
        registerReply(OP, GroupAttentionQueryIQ::new);
    }

    public GroupAttentionQueryIQ(String sessionId, long beginTime, long endTime) {
        super(OP, Type.get, Akeychat.GroupAttentionMessageGetRequest.newBuilder()
                .setSessionId(sessionId)
                .setBeginTime(beginTime)
                .setEndTime(endTime)
                .build());
    }

    private GroupAttentionQueryIQ(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.GroupAttentionMessageGetResponse getmResponse() {
        return parseReply(Akeychat.GroupAttentionMessageGetResponse.parser());
    }
}
