/*
 * Passes a stored integer to the listener's onRemoteControlCheckResult. No exception is caught, so
 * a listener failure propagates out of execute.
 */
package unnamed;

public class IntCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final int value;

    public IntCallback(VncServerImpl server, int value) {
        server.super();
        this.server = server;
        this.value = value;
    }

    @Override
    public void execute() {
        VncServerImpl.getListener(server).onRemoteControlCheckResult(server, value);
    }
}
