package event;

/** Asks for the feedback session list to be refreshed; come tells who asked. */
public class RefreshFeedbackListEvent {
    private final String come;

    public RefreshFeedbackListEvent(String come) {
        this.come = come;
    }

    public String getCome() {
        return come;
    }
}
