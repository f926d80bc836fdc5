package iq;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Akeychat;

/**
 * Asks the server for the read states of messages (op messagestatus.get): idType names what info
 * lists, tType the chat type; the answer is a JSON array of states.
 */
public class MessageStatusIQ extends ProtobufIQ {
    private static final String OP = "messagestatus.get";

    static {
        registerReply(OP, MessageStatusIQ::new);
    }

    public MessageStatusIQ(String idType, String tType, String info) {
        super(OP, Type.get, Akeychat.MessageStatusQueryRequest.newBuilder()
                .setIdType(idType)
                .setTType(tType)
                .setInfo(info)
                .build());
    }

    private MessageStatusIQ(byte[] reply) {
        super(OP, reply);
    }

    public boolean isSuccess() {
        Akeychat.MessageStatusQueryResponse response = parseReply(Akeychat.MessageStatusQueryResponse.parser());
        return response != null && response.getResult().getReturnCode() == 0;
    }

    public JSONArray getmArray() {
        Akeychat.MessageStatusQueryResponse response = parseReply(Akeychat.MessageStatusQueryResponse.parser());
        return response == null ? null : JSONArray.parseArray(response.getStatuses());
    }
}
