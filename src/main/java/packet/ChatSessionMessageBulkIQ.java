/*
 * Builds a bulk message-pull request from a list of untyped per-session arrays and reads the
 * server's bulk reply. The public constructor packs each array into one session request. The
 * static block hands the private byte-array constructor to registerReply under this op, and
 * getmResponse parses those reply bytes.
 */
package packet;

import com.asim.protobuf.Akeychat;

import java.util.List;

import iq.ProtobufIQ;

/** Pulls messages of several conversations at once (op chatsession.message.bulk.get); each entry is {sessionId, Long startSeqNo, Long signedCount} as for ChatSessionMessageStanza. */
public class ChatSessionMessageBulkIQ extends ProtobufIQ {
    private static final String OP = "chatsession.message.bulk.get";

    static {
        registerReply(OP, ChatSessionMessageBulkIQ::new);
    }

    public ChatSessionMessageBulkIQ(List<Object[]> sessionInfos) {
        super(OP, Type.get, bulkRequest(sessionInfos));
    }

    private ChatSessionMessageBulkIQ(byte[] reply) {
        super(OP, reply);
    }

    private static Akeychat.ChatSessionMessageGetBulkRequest bulkRequest(List<Object[]> sessionInfos) {
        Akeychat.ChatSessionMessageGetBulkRequest.Builder builder = Akeychat.ChatSessionMessageGetBulkRequest.newBuilder();
        for (Object[] info : sessionInfos) {
            // Each entry must hold a String, a Long and a Long in that order, or a cast throws.
            // The third value is narrowed to int, so 20L becomes 20.
            builder.addSessions(Akeychat.ChatSessionMessageGetRequest.newBuilder()
                    .setSessionId((String) info[0])
                    .setStartSeqNo((Long) info[1])
                    .setSignedCount(((Long) info[2]).intValue()));
        }
        return builder.build();
    }

    public Akeychat.ChatSessionMessageGetBulkResponse getmResponse() {
        return parseReply(Akeychat.ChatSessionMessageGetBulkResponse.parser());
    }
}
