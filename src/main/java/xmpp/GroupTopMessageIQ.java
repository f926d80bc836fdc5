package xmpp;

import com.asim.protobuf.Akeychat;

/**
 * Pulls the unconfirmed top (mention) messages of a group conversation from fromSeqNo down to
 * toSeqNo, a negative toSeqNo meaning down to the oldest (op group.topmessage.get).
 */
public class GroupTopMessageIQ extends ResponseStanza {
    private static final String OP = "group.topmessage.get";

    static {
        registerReply(OP, GroupTopMessageIQ::new);
    }

    public GroupTopMessageIQ(String sessionId, long fromSeqNo, long toSeqNo) {
        super(OP, Type.get, Akeychat.GroupUnconfirmedTopMessageGetRequest.newBuilder()
                .setSessionId(sessionId)
                .setFromSeqNo(fromSeqNo)
                .setToSeqNo(toSeqNo)
                .build());
    }

    private GroupTopMessageIQ(byte[] reply) {
        super(OP, reply);
    }
}
