/*
 * Posts a framebuffer-blocked notice. When executed, it records one framebuffer blocking in the
 * status tracker. It then forwards the stored rectangle and notification to the asynchronous
 * callbacks.
 */
package unnamed;

import android.graphics.Rect;

public class RectUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final Rect rect;
    public final FramebufferBlockingNotification notification;

    public RectUpdateTask(VncServerImpl server, Rect rect, FramebufferBlockingNotification notification) {
        server.super();
        this.server = server;
        this.rect = rect;
        this.notification = notification;
    }

    @Override
    public void execute() {
        // Framebuffer blocking is marked before the rectangle is applied;
        // handleBlockedFramebuffer makes the matching endFramebufferBlocking call.
        VncServerImpl.getStatusTracker(server).addFramebufferBlocking();
        VncServerImpl.getAsyncCallbacks(server).onFramebufferBlocked(rect, notification);
    }

}
