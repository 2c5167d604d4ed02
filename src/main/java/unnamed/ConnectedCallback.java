package unnamed;

import java.util.logging.Level;

public class ConnectedCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final String sessionId;

    public ConnectedCallback(VncServerImpl serverIn, String strIn) {
        serverIn.super();
        this.server = serverIn;
        this.sessionId = strIn;
    }

    @Override
    public void execute() {
        VncServerImpl.getLogger().info("connectedCb");

        try {
            // The session string is passed as stored; only a runtime exception from the
            // listener is caught, and it is just logged.
            VncServerImpl.getListener(server).onConnected(server, sessionId);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

    }
}
