package org.pjsip.pjsua2.app;

import ak.im.uitls.GsonUtil;

/** The record of a finished call kept as a "call" message's content. */
public class CallLog {
    private String callId;
    private String peer;
    private String type;
    /** "answered", "missed", "refused", "cancelled". */
    private String status;
    private long time;
    private long duration;

    /** null when the text is not a call log. */
    public static CallLog loads(String json) {
        try {
            return GsonUtil.akGson().fromJson(json, CallLog.class);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public String dumps() {
        return GsonUtil.akGson().toJson(this);
    }

    @Override
    public String toString() {
        return "CallLog{" + callId + ", " + peer + ", " + type + ", " + status + ", " + time + ", " + duration + "}";
    }
}
