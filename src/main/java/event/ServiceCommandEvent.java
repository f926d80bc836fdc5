package event;

/** A command for the core service, e.g. "start_online". */
public class ServiceCommandEvent {
    public final String command;

    public ServiceCommandEvent(String command) {
        this.command = command;
    }
}
