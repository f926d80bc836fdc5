package org.pjsip.pjsua2.app;

/** A call of the VoIP engine: the peer (or conference) user name and the app's call id. */
public class SipCall {
    public boolean isConference;
    public String akeyCallId;
    private final String callUsername;

    public SipCall(String callUsername, String akeyCallId, boolean isConference) {
        this.callUsername = callUsername;
        this.akeyCallId = akeyCallId;
        this.isConference = isConference;
    }

    public String getCallUsername() {
        return callUsername;
    }
}
