package event;

/** Carries an enterprise server id that was found (e.g. scanned). */
public class ServerIdEvent {
    private final String id;

    public ServerIdEvent(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
