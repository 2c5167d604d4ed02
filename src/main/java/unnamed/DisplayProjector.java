/*
 * Wraps screen projection behind one abstract type whose static factory picks an implementation by
 * SDK level. The modern path goes through the public MediaProjection API, while the legacy path
 * takes the projection binder out of the intent extras and calls the system display manager
 * service directly. Each virtual display comes back as a handle that can retarget its Surface or
 * be released. When the system ends projection, a callback forwards the event to the
 * ProjectionStopListener. Callers create a projector, create displays, then stop and release it.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IDisplayManager;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.hardware.display.VirtualDisplayConfig;
import android.media.projection.IMediaProjection;
import android.media.projection.IMediaProjectionCallback;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.text.TextUtils;
import android.view.Surface;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds the context and stop listener that every subclass passes through the constructor and reads
 * later.
 */
public abstract class DisplayProjector {
    public Context context;
    public ProjectionStopListener listener;

    /**
     * One shared logger, reached through getLogger by all nested classes, including the static
     * callbacks and handles.
     */
    public static final Logger logger = Logger.getLogger("com.lantarex.vrcs");

    public static Logger getLogger()
    {
        return logger;
    }

    /**
     * Creates a DisplayProjector.
     * @param ctx Context to use.
     * @param projectionData Projection data to use.
     * @param listener Listener to notify when projection stops.
     * @return The created DisplayProjector.
     * @throws ProjectorException if the DisplayProjector could not be created.
     */
    public static DisplayProjector create(Context ctx, Intent projectionData, ProjectionStopListener listener)
            throws ProjectorException
    {
        // The choice depends only on SDK_INT: at API 22 or above the modern class is used, and on
        // API 21 the legacy one. Only the legacy constructor can throw ProjectorException.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new ModernDisplayProjector(ctx, projectionData, listener);
        } else {
            return new LegacyDisplayProjector(ctx, projectionData, listener);
        }
    }

    /**
     * Stores both values unchanged; the modern subclass passes the application context here rather
     * than the caller's context.
     */
    public DisplayProjector(Context ctx, ProjectionStopListener listener) {
        this.context = ctx;
        this.listener = listener;
    }

    /**
     * Creates a VirtualDisplayHandle.
     * @param name The name to use.
     * @param width The width to use.
     * @param height The height to use.
     * @param dpi The DPI to use.
     * @param flags The flags to use.
     * @param surface The surface to use.
     * @param callback The callback to use.
     * @param handler The handler to use.
     * @return The created VirtualDisplayHandle.
     */
    abstract public VirtualDisplayHandle createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler);
    /**
     * Stops projection.
     */
    abstract public void stop();
    /**
     * Releases any managed resources. The released object must not be used.
     */
    abstract public void release();

    // ProjectorException to be thrown when DisplayProjector cannot be created
    public static class ProjectorException extends Exception {
        public ProjectorException(String msg) {
            super(msg);
        }

        public ProjectorException(String msg, Throwable t) {
            super(msg, t);
        }
    }

    // VirtualDisplayHandle that can set a new target Surface and can be released
    public interface VirtualDisplayHandle {
        void setSurface(Surface surface);
        void release();
    }

    // ProjectionStopListener to be notified when projection stops
    public interface ProjectionStopListener {
        void onProjectionStopped();
    }

    // ModernDisplayProjector, for Lollipop MR1 and above
    public static class ModernDisplayProjector extends DisplayProjector {
        /**
         * Set in the constructor and cleared by release, so stop and createVirtualDisplay must be
         * called before release.
         */
        public MediaProjection projection;
        /**
         * Kept so that release can unregister the same instance that was registered.
         */
        public ProjectionCallback callback;

        public ModernDisplayProjector(Context ctx, Intent projectionData, ProjectionStopListener listener) {
            super(ctx.getApplicationContext(), listener);
            MediaProjectionManager mgr = (MediaProjectionManager)context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            // Always passes RESULT_OK as the result code, so projectionData must be the result
            // data of a projection request the user granted.
            projection = mgr.getMediaProjection(Activity.RESULT_OK, projectionData);
            callback = new ProjectionCallback(listener);
            // Registering with a main-looper Handler means ProjectionCallback.onStop, and so the
            // listener, runs on the main thread.
            projection.registerCallback(callback, new Handler(Looper.getMainLooper()));
        }

        @Override
        public VirtualDisplayHandle createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The display is owned by the projection; the returned handle only forwards setSurface
            // and release to it.
            VirtualDisplay display = projection.createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler);
            return new DirectVirtualDisplayHandle(display);
        }

        @Override
        public void stop() {
            projection.stop();
        }

        @Override
        public void release() {
            // Unregisters first so no stop event reaches the listener after release, then drops
            // the projection reference.
            projection.unregisterCallback(callback);
            projection = null;
        }
    }

    // LegacyDisplayProjector, for versions before Lollipop MR1
    public static class LegacyDisplayProjector extends DisplayProjector {
        /**
         * Binder interface to the system projection, assigned and started in the constructor; any
         * failure there aborts construction.
         */
        public IMediaProjection projection;

        public LegacyDisplayProjector(Context ctx, Intent projectionData, ProjectionStopListener listener) throws ProjectorException {
            super(ctx, listener);

            // Each missing piece is reported as a ProjectorException with its own message, so
            // callers can tell absent extras from an absent binder.
            Bundle extras = projectionData.getExtras();
            if (extras == null) {
                throw new ProjectorException("MediaProjection data has no extras");
            }

            IBinder projectionBinder = extras.getBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION);
            if (projectionBinder == null) {
                throw new ProjectorException("MediaProjection extras has no IBinder");
            }

            projection = IMediaProjection.Stub.asInterface(projectionBinder);
            try {
                // Starting with a LegacyProjectionCallback is what routes a system-side stop to
                // the listener.
                projection.start(new LegacyProjectionCallback(listener));
            } catch (RemoteException e) {
                throw new ProjectorException("Failed to start MediaProjection", e);
            }
        }

        /*
         * Creates the virtual display directly through the system display manager service.
         */
        @Override
        public VirtualDisplayHandle createVirtualDisplay(String name, int width, int height, int dpi, int flags, Surface surface, VirtualDisplay.Callback callback, Handler handler) {
            // The checks run before any remote call; for example a width of 0 or a dpi of -1
            // throws IllegalArgumentException and contacts no service.
            if (TextUtils.isEmpty(name)) {
                throw new IllegalArgumentException("name must be non-null and non-empty");
            }
            if (width <= 0 || height <= 0 || dpi <= 0) {
                throw new IllegalArgumentException("width, height, and dpi must be greater than 0");
            }
            if (projection == null) {
                throw new IllegalStateException("Construction was unsuccessful");
            }

            // Looks up the display manager service binder by its registered name instead of going
            // through DisplayManager.
            IDisplayManager displayManagerService = IDisplayManager.Stub.asInterface(ServiceManager.getService(Context.DISPLAY_SERVICE));
            DisplayManagerGlobal.getInstance();

            // This fresh binder stub is the token the service uses to identify the new display;
            // the handle keeps it for later calls.
            VirtualDisplayCallback callbackHandle = new VirtualDisplayCallback();
            // A negative id returned by the service means failure. Both this case and a
            // RemoteException log and return null, so callers must check the result for null.
            int displayId = 0;
            try {
                VirtualDisplayConfig config = new VirtualDisplayConfig.Builder(name, width, height, dpi)
                        .setFlags(flags).setSurface(surface).build();
                displayId = displayManagerService.createVirtualDisplay(config, callbackHandle, projection,
                        context.getPackageName());
            } catch (RemoteException ex) {
                getLogger().log(Level.SEVERE, "Could not create virtual display", ex);
                return null;
            }
            if (displayId < 0) {
                getLogger().severe("Could not create virtual display");
                return null;
            }

            // The handle is keyed by the callback token, not by displayId; the id is used only for
            // the failure check above.
            return new DisplayManagerHandle(displayManagerService, callbackHandle);
        }

        @Override
        public void stop() {
            // A RemoteException while stopping is logged as a warning and not rethrown, so stop
            // returns normally.
            if (projection != null) {
                try {
                    projection.stop();
                } catch (RemoteException e) {
                    getLogger().log(Level.WARNING, "Could not stop media projection", e);
                }
            } else {
                throw new IllegalStateException("Construction was unsuccessful");
            }
        }

        @Override
        public void release() {}
    }

    /**
     * Handle for displays from the public API; both operations call the VirtualDisplay directly.
     */
    public static class DirectVirtualDisplayHandle implements VirtualDisplayHandle {
        final public VirtualDisplay virtualDisplay;

        public DirectVirtualDisplayHandle(VirtualDisplay virtualDisplay) {
            this.virtualDisplay = virtualDisplay;
        }

        @Override
        public void release() {
            virtualDisplay.release();
        }

        @Override
        public void setSurface(Surface surface) {
            virtualDisplay.setSurface(surface);
        }
    }

    /**
     * Handle for displays made through the service; each call passes the stored callback token so
     * the service can find the display.
     */
    public static class DisplayManagerHandle implements VirtualDisplayHandle {
        public final IDisplayManager displayManager;
        public final VirtualDisplayCallback callback;

        public DisplayManagerHandle(IDisplayManager displayManager, VirtualDisplayCallback callback) {
            this.displayManager = displayManager;
            this.callback = callback;
        }

        @Override
        public void release() {
            try {
                // A failed release is only logged, so the caller cannot tell whether the display
                // was actually freed.
                displayManager.releaseVirtualDisplay(callback);
            } catch (RemoteException ex) {
                getLogger().log(Level.WARNING, "Failed to release virtual display.", ex);
            }
        }

        @Override
        public void setSurface(Surface surface) {
            try {
                // Passing a new Surface retargets the existing display without recreating it;
                // remote failures are logged and swallowed.
                displayManager.setVirtualDisplaySurface(callback, surface);
            } catch (RemoteException ex) {
                getLogger().log(Level.WARNING, "Failed to update virtual display surface.", ex);
            }
        }
    }

    /**
     * Adapter from the public MediaProjection callback to the listener; the listener must be
     * non-null or onStop throws NullPointerException.
     */
    public static final class ProjectionCallback extends MediaProjection.Callback {
        public ProjectionStopListener listener;

        public ProjectionCallback(ProjectionStopListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStop() {
            getLogger().info("RemoteControl: MediaProjection stopped");
            listener.onProjectionStopped();
        }
    }

    /**
     * Binder stub handed to IMediaProjection.start; as a Binder call, onStop runs on a binder
     * thread and is not posted to the main looper as in ProjectionCallback.
     */
    public static final class LegacyProjectionCallback extends IMediaProjectionCallback.Stub {
        public ProjectionStopListener listener;

        public LegacyProjectionCallback(ProjectionStopListener listener) {
            this.listener = listener;
        }

        @Override
        public void onStop() {
            getLogger().info("RemoteControl: MediaProjection stopped");
            listener.onProjectionStopped();
        }

        @Override
        public void onCapturedContentResize(int width, int height) { /* not used */ }

        @Override
        public void onCapturedContentVisibilityChanged(boolean isVisible) { /* not used */ }
    }

    /**
     * Acts only as an identity token for a display; the three state events are ignored.
     */
    public static final class VirtualDisplayCallback extends IVirtualDisplayCallback.Stub {
        public VirtualDisplayCallback() {}

        @Override
        public void onPaused() { /* not used */ }

        @Override
        public void onResumed() { /* not used */ }

        @Override
        public void onStopped() { /* not used */ }
    }
}
