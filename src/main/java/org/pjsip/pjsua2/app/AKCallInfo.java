/*
 * Holds the fields of a call message and turns one into JSON through GsonUtil's Gson, which reads
 * the private fields directly rather than through getters.
 */
package org.pjsip.pjsua2.app;

import ak.im.uitls.GsonUtil;

/** What a call message carries (JSON content of "ak_call" / "ak_mcu_call" messages). */
public class AKCallInfo {
    /**
     * Gson writes each field under its field name, so renaming a field here changes its JSON key
     * unless the Gson setup maps the names.
     */
    private String callId;
    private String caller;
    private String callee;
    /** "audio_p2p", "video_p2p", "audio_mcu", "video_mcu". */
    private String callType;
    private long startTime;
    private long duration;

    public String getCallee() {
        return callee;
    }

    public String getCallType() {
        return callType;
    }

    public static String convertCallInfoToJson(AKCallInfo info) {
        return GsonUtil.akGson().toJson(info);
    }

    @Override
    public String toString() {
        return "AKCallInfo{" + callId + ", " + caller + " -> " + callee + ", " + callType + ", " + startTime + ", "
                + duration + "}";
    }
}
