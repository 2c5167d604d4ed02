package unnamed;

public class SizeUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final int width;
    public final int height;

    public SizeUpdateTask(VncServerImpl server, int width, int height) {
        server.super();
        this.server = server;
        this.width = width;
        this.height = height;
    }

    @Override
    public void execute() {
        // Ends the update that RectUpdateTask began, before the new size is applied.
        VncServerImpl.getStatusTracker(server).addEventMapping();
        VncServerImpl.getAsyncCallbacks(server).applySize(width, height);
    }
}
