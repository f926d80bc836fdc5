package iq;

import com.asim.protobuf.Akeychat;

import org.jxmpp.jid.impl.JidCreate;

/** Pages through the messages of a conversation by content type, for message management (op messagemanagement.get), sent to the address to. */
public class MessageManagementIQ extends ProtobufIQ {
    private static final String OP = "messagemanagement.get";

    static {
        registerReply(OP, MessageManagementIQ::new);
    }

    public MessageManagementIQ(CharSequence to, Akeychat.MessageManagementGetRequest.Builder request) {
        super(OP, Type.get, request.build());
        if (to != null) {
            setTo(JidCreate.fromOrThrowUnchecked(to));
        }
    }

    private MessageManagementIQ(byte[] reply) {
        super(OP, reply);
    }

    public Akeychat.MessageManagementGetResponse getmMsgMgmtResponse() {
        return parseReply(Akeychat.MessageManagementGetResponse.parser());
    }
}
