/*
 * Runs when the switch to landscape failed. It reads the current framebuffer size natively, then
 * submits and flushes one context-information entry covering that whole rectangle. A native
 * failure at either step is logged as a warning and ends the task without rethrowing.
 */
package unnamed;

import android.graphics.Rect;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class LandscapeFallbackTask implements Runnable {
    public final VncServerImpl server;

    public LandscapeFallbackTask(VncServerImpl server) {
        this.server = server;
    }

    @Override
    public void run() {
        VncServerImpl.getLogger().info(
                "Failed to switch to landscape orientation, sending context information to the MirrorLink client");
        Rect displaySize = new Rect();
        try {
            VncServerImpl.getNativeServer(server).getCurrentFrameBufferSize(displaySize);
        } catch (CodedException exception) {
            VncServerImpl.getLogger().warning(
                    "Failed to get current frame buffer size. Error: " + exception);
            // Without a size there is no rectangle to describe, so nothing is submitted.
            return;
        }
        List<Pair<Rect, VncContextInformation>> landscapeContext = new ArrayList<>();
        // The raw Pair puts the Rect first and the context second, matching the list's element
        // type.
        landscapeContext.add(new Pair(displaySize,
                new VncContextInformation(0, 0, 0, 0xF000FFFF, 0, 0)));
        try {
            server.submitContextInformationAndFlush(landscapeContext);
        } catch (CodedException exception) {
            VncServerImpl.getLogger().warning("Failed to set context information. Error: " + exception);
        }

    }
}
