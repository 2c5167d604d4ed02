/*
 * Logs a coded error and its exception and reports both to the server's listener. It then clears
 * the tearing-down flag, the same ending DisconnectedCallback uses.
 */
package unnamed;

import java.util.logging.Level;

public class ErrorCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final int code;
    public final Exception exception;

    public ErrorCallback(VncServerImpl server, int code, Exception exception) {
        server.super();
        this.server = server;
        this.code = code;
        this.exception = exception;
    }

    @Override
    public void execute() {
        // The exception is concatenated as text, so a null exception logs as "null".
        VncServerImpl.getLogger().info("Error: code " + code + " exc: " + exception);

        try {
            VncServerImpl.getListener(server).onError(server, code, exception);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

        // The tearing-down flag is cleared only after the listener has returned or its
        // exception has been logged.
        VncServerImpl.getTearingDown(server).set(false);
    }
}
