package unnamed;

import java.util.logging.Level;

public class RunningCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;

    public RunningCallback(VncServerImpl server) {
        server.super();
        this.server = server;
    }

    @Override
    public void execute() {
        VncServerImpl.getLogger().info("runningCb");

        // Only a runtime exception from the listener is caught and logged; any other exception
        // leaves execute.
        try {
            VncServerImpl.getListener(server).onRunning(server);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

    }
}
