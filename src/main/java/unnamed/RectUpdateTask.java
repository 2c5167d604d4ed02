package unnamed;

import android.graphics.Rect;

public class RectUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final Rect rect;
    public final RegionRequest region;

    public RectUpdateTask(VncServerImpl serverIn, Rect rect, RegionRequest request) {
        serverIn.super();
        this.server = serverIn;
        this.rect = rect;
        this.region = request;
    }

    @Override
    public void execute() {
        // beginUpdate runs before the rectangle is applied; SizeUpdateTask makes the matching
        // endUpdate call.
        VncServerImpl.getStatusTracker(server).beginUpdate();
        VncServerImpl.getAsyncCallbacks(server).applyRect(rect, region);
    }

}
