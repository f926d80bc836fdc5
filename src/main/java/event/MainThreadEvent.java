package event;

/** Posted to have subscribers refresh on the main thread. */
public class MainThreadEvent {
}
