package events;

import ak.im.module.Server;

/** Posted when the current enterprise is forbidden; s is the server to change to. */
public class ForbiddenEnterpriseEvent {
    private final Server s;

    public ForbiddenEnterpriseEvent(Server s) {
        this.s = s;
    }

    public Server getS() {
        return s;
    }
}
