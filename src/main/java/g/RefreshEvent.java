package g;

/** Posted when the emoticons changed. */
public class RefreshEvent {
}
