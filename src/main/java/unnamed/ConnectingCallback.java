package unnamed;

import java.util.logging.Level;

public class ConnectingCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;

    public ConnectingCallback(VncServerImpl server) {
        server.super();
        this.server = server;
    }

    @Override
    public void execute() {
        VncServerImpl.getLogger().info("connectingCb");

        try {
            // Only a runtime exception from the listener is caught; it is logged and execution
            // ends normally.
            VncServerImpl.getListener(server).onConnecting(server);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

    }
}
