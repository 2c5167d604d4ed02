/*
 * Logs the disconnect, notifies the listener, and then clears the server's tearing-down flag.
 */
package unnamed;

import java.util.logging.Level;

public class DisconnectedCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;

    public DisconnectedCallback(VncServerImpl server) {
        server.super();
        this.server = server;
    }

    @Override
    public void execute() {
        VncServerImpl.getLogger().info("disconnectedCb");

        try {
            VncServerImpl.getListener(server).onDisconnected(server);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

        // This runs even when the listener threw a runtime exception, because that exception is
        // caught above.
        VncServerImpl.getTearingDown(server).set(false);
    }
}
