package event;

/** Posted when a privacy option (1..7) was switched on or off. */
public class SwitchOptionEvent {
    private final int mOption;
    private final boolean mOptionState;

    public SwitchOptionEvent(int mOption, boolean mOptionState) {
        this.mOption = mOption;
        this.mOptionState = mOptionState;
    }

    public int getmOption() {
        return mOption;
    }

    public boolean ismOptionState() {
        return mOptionState;
    }
}
