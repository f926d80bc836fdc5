package event;

/** Posted when user information was updated; reason e.g. "feedback", "update.info". */
public class UserInfoUpdatedEvent {
    public final String reason;

    public UserInfoUpdatedEvent(String reason) {
        this.reason = reason;
    }
}
