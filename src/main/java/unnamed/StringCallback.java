package unnamed;

import java.util.logging.Level;

public class StringCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final String address;

    public StringCallback(VncServerImpl server, String address) {
        server.super();
        this.server = server;
        this.address = address;
    }

    @Override
    public void execute() {
        try {
            // A null address is passed through; only a runtime exception from the listener is
            // caught and logged.
            VncServerImpl.getListener(server).onListening(server, address);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

    }
}
