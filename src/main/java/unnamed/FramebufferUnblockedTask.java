/*
 * A callback posted to the server that, when run, tells the server's unblock listener, passing the
 * server as the session.
 */
package unnamed;

public class FramebufferUnblockedTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;

    public FramebufferUnblockedTask(VncServerImpl server) {
        server.super();
        this.server = server;
    }

    @Override
    public void execute() {
        server.unblockListener.onFramebufferUnblocked(server);
    }
}
