package events;

/** A login result posted sticky for the main screen. */
public class StickyLoginResultEvent {
    private final int code;
    private final String str;

    public StickyLoginResultEvent(int code, String str) {
        this.code = code;
        this.str = str;
    }

    public int getCode() {
        return code;
    }

    public String getStr() {
        return str;
    }
}
