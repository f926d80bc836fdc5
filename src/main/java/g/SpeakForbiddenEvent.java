package g;

/** Posted when sending to a group is forbidden for the account. */
public class SpeakForbiddenEvent {
}
