/*
 * When executed, asks the server's screen receiver to yield at once through yieldNow, and does
 * nothing else.
 */
package unnamed;

public class YieldTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;

    public YieldTask(VncServerImpl server) {
        server.super();
        this.server = server;
    }

    @Override
    public void execute() {
        VncServerImpl.getScreenReceiver(server).yieldNow();
    }
}
