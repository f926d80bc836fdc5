package event;

/** Asks the chat screen to show an alert with this text. */
public class ShowAlertEvent {
    private final String str;

    public ShowAlertEvent(String str) {
        this.str = str;
    }

    public String getStr() {
        return str;
    }
}
