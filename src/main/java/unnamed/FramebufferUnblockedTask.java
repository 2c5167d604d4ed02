package unnamed;

public class FramebufferUnblockedTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;

    public FramebufferUnblockedTask(VncServerImpl serverIn) {
        serverIn.super();
        this.server = serverIn;
    }

    @Override
    public void execute() {
        server.unblockListener.onFramebufferUnblocked(server);
    }
}
