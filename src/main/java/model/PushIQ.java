package model;

import com.asim.protobuf.Akeychat;

import ak.application.AKApplication;
import iq.ManagerIQ;

/**
 * Switches the server's offline push for this resource on ("add") or off ("remove") (op push),
 * naming the phone's push service; the token stays the one AKPushManager registered.
 */
public class PushIQ extends ManagerIQ {
    public PushIQ(String action) {
        super("push", Type.set, Akeychat.PushRequest.newBuilder()
                .setAction(action)
                .setPushType(AKApplication.getPushType())
                .build()
                .toByteArray());
    }
}
