package unnamed;

import java.util.logging.Level;

public class StringCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final String name;

    public StringCallback(VncServerImpl serverIn, String str) {
        serverIn.super();
        this.server = serverIn;
        this.name = str;
    }

    @Override
    public void execute() {
        try {
            // A null name is passed through; only a runtime exception from the listener is
            // caught and logged.
            VncServerImpl.getListener(server).onString(server, name);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

    }
}
