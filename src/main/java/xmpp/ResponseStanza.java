package xmpp;

import com.asim.protobuf.Akeychat;

import iq.ProtobufIQ;

/** An IQ whose reply carries unconfirmed top (mention) messages of a group conversation. */
public abstract class ResponseStanza extends ProtobufIQ {
    protected ResponseStanza(String op, Type type, Akeychat.GroupUnconfirmedTopMessageGetRequest request) {
        super(op, type, request);
    }

    protected ResponseStanza(String op, byte[] reply) {
        super(op, reply);
    }

    public Akeychat.GroupUnconfirmedTopMessageGetResponse getmResponse() {
        return parseReply(Akeychat.GroupUnconfirmedTopMessageGetResponse.parser());
    }
}
