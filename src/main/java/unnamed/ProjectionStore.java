/*
 * Keeps the user's MediaProjection grant in a static DisplayProjector guarded by the class lock,
 * and lets each instance make and release its own virtual display from it. storeResult replaces
 * any earlier projector. The stop listener clears the field when the projection ends, so
 * hasProjection turns false without any call here. createVirtualDisplay reads the field under the
 * lock and then calls out without holding it.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.view.Surface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the one MediaProjection the user granted (shared by all instances) and, per instance, a
 * virtual display created from it.
 */
public class ProjectionStore {
    public static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    public static DisplayProjector projector;

    public final Context context;
    public DisplayProjector.VirtualDisplayHandle display;

    public ProjectionStore(Context context) {
        this.context = context;
    }

    public static synchronized void storeResult(Context context, Intent data) {
        // An earlier projector is stopped and released first, so one grant is held at a time; if
        // create throws, the field stays null.
        clear();
        try {
            projector = DisplayProjector.create(context, data, new DisplayProjector.ProjectionStopListener() {
                @Override
                public void onProjectionStopped() {
                    synchronized (ProjectionStore.class) {
                        projector = null;
                    }
                }
            });
        } catch (DisplayProjector.ProjectorException | RuntimeException ex) {
            logger.log(Level.SEVERE, "RemoteControl: MediaProjection unavailable", ex);
        }
    }

    public static synchronized boolean hasProjection() {
        return projector != null;
    }

    public static synchronized void clear() {
        DisplayProjector old = projector;
        // The field is cleared before stop and release run, so hasProjection already reads false
        // while the old projector is being shut down.
        projector = null;
        if (old != null) {
            old.stop();
            old.release();
        }
    }

    public boolean createVirtualDisplay(Surface surface, String name, int width, int height) {
        DisplayProjector current;
        synchronized (ProjectionStore.class) {
            // Only the read is under the class lock; the display is made from the local copy.
            current = projector;
        }
        if (current == null) {
            return false;
        }
        display = current.createVirtualDisplay(name, width, height,
                context.getResources().getDisplayMetrics().densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
        // False when no projection is held or the projector gave no display.
        return display != null;
    }

    public void setSurface(Surface surface) {
        if (display != null) {
            display.setSurface(surface);
        }
    }

    public void release() {
        if (display != null) {
            display.release();
            display = null;
        }
    }
}
