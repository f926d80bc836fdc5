/*
 * Immutable call-state record that can pass between Android components as a Parcelable; its three
 * strings are written and read back in the same fixed order.
 */
package ak.im.module;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 密聊（不稳定聊天）呼叫状态：对方jid、状态、密聊id
 */
public class UnStableCallInfo implements Parcelable {
    private final String jid;
    private final String state;
    private final String unStableChatID;

    /**
     * The parameter names differ from the fields: to becomes jid, and body becomes unStableChatID.
     */
    public UnStableCallInfo(String to, String state, String body) {
        this.jid = to;
        this.state = state;
        this.unStableChatID = body;
    }

    protected UnStableCallInfo(Parcel in) {
        // Reads must follow the write order in writeToParcel exactly; reordering either side
        // shifts values into the wrong fields.
        jid = in.readString();
        state = in.readString();
        unStableChatID = in.readString();
    }

    public String getJID() {
        return jid;
    }

    public String getState() {
        return state;
    }

    public String getUnStableChatID() {
        return unStableChatID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jid);
        dest.writeString(state);
        dest.writeString(unStableChatID);
    }

    @Override
    public int describeContents() {
        // Zero because no file descriptors are written.
        return 0;
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances from a Parcel.
     */
    public static final Creator<UnStableCallInfo> CREATOR = new Creator<UnStableCallInfo>() {
        @Override
        public UnStableCallInfo createFromParcel(Parcel in) {
            return new UnStableCallInfo(in);
        }

        @Override
        public UnStableCallInfo[] newArray(int size) {
            return new UnStableCallInfo[size];
        }
    };
}
