package connection;

import org.jivesoftware.smack.AbstractConnectionListener;
import org.jivesoftware.smack.XMPPConnection;

import ak.im.utils.Log;

/** A connection listener told of each new logged-in connection through {@link #newConnection}. */
public abstract class BaseConnectionListener extends AbstractConnectionListener {
    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        Log.i("BaseConnectionListener", "authenticated as " + connection.getUser() + ", resumed " + resumed);
        newConnection(connection);
    }

    /** The connection has logged in (again). */
    public abstract void newConnection(XMPPConnection connection);
}
