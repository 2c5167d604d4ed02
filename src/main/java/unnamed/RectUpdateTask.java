package unnamed;

import android.graphics.Rect;

public class RectUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final Rect rect;
    public final FramebufferBlockingNotification region;

    public RectUpdateTask(VncServerImpl serverIn, Rect rect, FramebufferBlockingNotification request) {
        serverIn.super();
        this.server = serverIn;
        this.rect = rect;
        this.region = request;
    }

    @Override
    public void execute() {
        // beginUpdate runs before the rectangle is applied; SizeUpdateTask makes the matching
        // endUpdate call.
        VncServerImpl.getStatusTracker(server).addFramebufferBlocking();
        VncServerImpl.getAsyncCallbacks(server).applyRect(rect, region);
    }

}
