/*
 * Carries two flags from a credentials request to the server's listener when executed. If the
 * listener throws a runtime exception, it logs the exception and answers the native server with
 * null credentials.
 */
package unnamed;

import java.util.logging.Level;

public class BooleanPairCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final boolean first;
    public final boolean second;

    public BooleanPairCallback(VncServerImpl server, boolean first, boolean second) {
        // The superclass is an inner class of VncServerImpl, so it must be constructed through the
        // server instance.
        server.super();
        this.server = server;
        this.first = first;
        this.second = second;
    }

    @Override
    public void execute() {
        try {
            // A runtime exception from the listener is logged and answered natively with null
            // credentials.
            VncServerImpl.getListener(server).onCredentialsRequested(server, first, second);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
            VncServerImpl.getNativeServer(server).provideAuth(null, null);
        }

    }
}
