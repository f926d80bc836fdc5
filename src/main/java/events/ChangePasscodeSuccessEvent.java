package events;

/** Posted when the app passcode was changed. */
public class ChangePasscodeSuccessEvent {
}
