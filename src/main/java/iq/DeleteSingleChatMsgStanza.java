/*
 * Sends a set request with a conversation id and seq numbers. The reply provider is registered
 * when the class loads and wraps the answer bytes, which getmDelSingleMsgResult then parses.
 */
package iq;

import com.asim.protobuf.Akeychat;

import java.util.List;

/** Deletes messages of a conversation, by seq number, on the server (op chatmessage.delete). */
public class DeleteSingleChatMsgStanza extends ProtobufIQ {
    private static final String OP = "chatmessage.delete";

    static {
        registerReply(OP, DeleteSingleChatMsgStanza::new);
    }

    /**
     * The seq numbers are copied into the request's repeated field in list order, and an empty
     * list sends none.
     */
    public DeleteSingleChatMsgStanza(String sessionId, List<Long> seqNos) {
        super(OP, Type.set, Akeychat.ChatMessageDeleteRequest.newBuilder()
                .setSessionId(sessionId)
                .addAllSeqNos(seqNos)
                .build());
    }

    private DeleteSingleChatMsgStanza(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null for an error reply or for bytes that are not a delete response.
     */
    public Akeychat.ChatMessageDeleteResponse getmDelSingleMsgResult() {
        return parseReply(Akeychat.ChatMessageDeleteResponse.parser());
    }
}
