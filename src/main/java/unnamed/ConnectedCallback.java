package unnamed;

import java.util.logging.Level;

public class ConnectedCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final String name;

    public ConnectedCallback(VncServerImpl server, String name) {
        server.super();
        this.server = server;
        this.name = name;
    }

    @Override
    public void execute() {
        VncServerImpl.getLogger().info("connectedCb");

        try {
            // The name is passed as stored; only a runtime exception from the
            // listener is caught, and it is just logged.
            VncServerImpl.getListener(server).onConnected(server, name);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

    }
}
