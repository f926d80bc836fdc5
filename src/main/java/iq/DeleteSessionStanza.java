/*
 * Sends a set request naming the account. The reply provider, registered at class load, builds the
 * reply through the private constructor, and the result is read as the shared OpBaseResult type.
 */
package iq;

import com.asim.protobuf.Akeychat;

/** Clears all chat history of the account on the server (op chatsession.clear). */
public class DeleteSessionStanza extends ProtobufIQ {
    private static final String OP = "chatsession.clear";

    static {
        registerReply(OP, DeleteSessionStanza::new);
    }

    public DeleteSessionStanza(String username) {
        super(OP, Type.set, Akeychat.ChatSessionClearRequest.newBuilder()
                .setUsername(username)
                .build());
    }

    private DeleteSessionStanza(byte[] reply) {
        super(OP, reply);
    }

    /**
     * Null for an error reply or for bytes that do not parse as OpBaseResult.
     */
    public Akeychat.OpBaseResult getmDelSessionResult() {
        return parseReply(Akeychat.OpBaseResult.parser());
    }
}
