package event;

import org.jxmpp.jid.BareJid;

/** Posted when the presence of a roster entry changed. */
public class RosterPresenceEvent {
    private final BareJid bareJid;

    public RosterPresenceEvent(BareJid bareJid) {
        this.bareJid = bareJid;
    }

    public BareJid getBareJid() {
        return bareJid;
    }
}
