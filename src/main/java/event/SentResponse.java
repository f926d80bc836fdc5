package event;

import com.asim.protobuf.Akeychat;

/** The server's answer to a sent file message, handed to the sent-result listeners and posted. */
public class SentResponse {
    public final Akeychat.OpBaseResult response;

    public SentResponse(Akeychat.OpBaseResult response) {
        this.response = response;
    }
}
