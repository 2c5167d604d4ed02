/*
 * Implements ScreenCapturer by mirroring the screen through ProjectionStore's shared projection
 * into a RemoteFramebuffer, which works on the memory file the RCS passes to start. getFramebuffer
 * builds the framebuffer lazily and fixes width and height from the display rotation at that
 * moment. getBufferSize and updateDeviceInfo both go through getFramebuffer, so the size is
 * settled before start. start initializes the framebuffer and, only if it reached
 * HAVE_MEMORY_FILE, runs a thread that calls prepare until capturing is cleared. stop clears
 * capturing, joins that thread and then releases the framebuffer, so the next getFramebuffer reads
 * the rotation again.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.Surface;
import android.view.WindowManager;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Captures the screen through the stored MediaProjection into the RCS's memory file. The virtual
 * display has the screen's size in the orientation at the start of capture; a later rotation is
 * fitted into it by the system.
 */
public class ProjectionCapturer implements ScreenCapturer {
    public static final Logger log = VrcsLog.logger;

    public final Context context;
    public final Point rawSize;
    /**
     * One holder serves the whole life of the capturer; start puts the RCS memory file into it,
     * and the framebuffer made in getFramebuffer is given this same holder.
     */
    public final RemoteFramebuffer.SharedMemoryHolder memory = new RemoteFramebuffer.SharedMemoryHolder();
    public RemoteFramebuffer framebuffer;
    public Thread captureThread;
    /**
     * Volatile because the capture thread polls it while stop clears it from the calling thread.
     */
    public volatile boolean capturing;
    /**
     * Set by start from the framebuffer state; getStatusCode reports 3 while it is true.
     */
    public boolean failed;
    public int width;
    public int height;

    /**
     * The framebuffer waits on this capturer, not on owner, so stopping under the owner's monitor
     * cannot deadlock with the capture thread.
     */
    public ProjectionCapturer(Context context, Object owner, Point rawSize) {
        if (context.getSystemService(Context.MEDIA_PROJECTION_SERVICE) == null) {
            throw new IllegalStateException("MediaProjection is not available");
        }
        this.context = context;
        this.rawSize = rawSize;
    }

    public final RemoteFramebuffer getFramebuffer() {
        if (framebuffer == null) {
            // Odd rotation values are the quarter turns, for which rawSize, taken in the natural
            // orientation, is swapped; e.g. rawSize 1080x2340 at rotation 1 gives width 2340 and
            // height 1080.
            int r = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
            boolean swap = (r & 1) == 1;
            width = swap ? rawSize.y : rawSize.x;
            height = swap ? rawSize.x : rawSize.y;
            framebuffer = new RemoteFramebuffer(context, this, new ProjectionStore(context), memory);
            framebuffer.setWidth(width);
            framebuffer.setHeight(height);
        }
        return framebuffer;
    }

    @Override
    public int getStatusCode(int scaleWidth, int scaleHeight) {
        // Code 3 is also returned before any projection has been granted, or after
        // ProjectionStore.clear has dropped it.
        return failed || !ProjectionStore.hasProjection() ? 3 : 0;
    }

    @Override
    public int getBufferSize(RemoteControl.DeviceInfo deviceInfo) {
        return getFramebuffer().computeBufferSize();
    }

    @Override
    public void updateDeviceInfo(RemoteControl.DeviceInfo deviceInfo, int scaleWidth, int scaleHeight) {
        getFramebuffer();
        deviceInfo.frameBufferWidth = width;
        deviceInfo.frameBufferHeight = height;
        deviceInfo.frameBufferStride = RemoteFramebuffer.alignUp(width, 32);
        deviceInfo.frameBufferFormat = PixelFormat.RGBA_8888;
        // Rotation stays 0 because the virtual display keeps the orientation it had at start;
        // setRotation only logs.
        deviceInfo.frameBufferRotation = 0;
    }

    @Override
    public int setSurface(Surface surface) {
        // Before a successful start, or after stop, code 7 is returned and the surface is not
        // handed on; capturing is only true while framebuffer is set.
        if (!capturing) {
            return 7;
        }
        framebuffer.setSurface(surface);
        return 0;
    }

    @Override
    public int setScaledSize(int width, int height) {
        // The capture is not scaled here; only clearing the scaled size succeeds.
        return width == 0 && height == 0 ? 0 : 6;
    }

    @Override
    public void setRotation(int rotation) {
        log.info("RemoteControl: rotation " + rotation + " is fitted into the virtual display");
    }

    @Override
    public void stop() {
        // The thread reference is taken and cleared before capturing drops, so a second stop call
        // finds no thread to join.
        Thread thread = captureThread;
        captureThread = null;
        capturing = false;
        if (thread != null) {
            try {
                // Joining waits for the loop to finish its current prepare call, so the
                // framebuffer is not released while the thread still uses it.
                thread.join();
            } catch (InterruptedException ex) {
                // The interrupt flag is restored for the caller; the framebuffer is still released
                // below even when the join was cut short.
                Thread.currentThread().interrupt();
            }
        }
        if (framebuffer != null) {
            framebuffer.release();
            framebuffer = null;
        }
    }

    @Override
    public void start(MemoryFile memoryFile, int length) {
        final RemoteFramebuffer fb = getFramebuffer();
        // The memory file goes into the holder before initialize, whose outcome is judged by the
        // HAVE_MEMORY_FILE state below.
        memory.setMemoryFile(memoryFile);
        try {
            fb.initialize();
        } catch (RemoteFramebuffer.FramebufferException | RuntimeException ex) {
            log.log(Level.SEVERE, "RemoteControl: capture failed to start", ex);
            // A stored token that can no longer make a display (from Android 14 a grant serves
            // one capture) is dropped, so the next request asks the user again.
            ProjectionStore.clear();
        }
        // Any state other than HAVE_MEMORY_FILE, including one left behind by a caught exception,
        // counts as failure, and no thread is started.
        failed = fb.state != RemoteFramebuffer.FramebufferState.HAVE_MEMORY_FILE;
        if (failed) {
            return;
        }
        capturing = true;
        captureThread = new Thread("RemoteControl capture") {
            @Override
            public void run() {
                // Each pass calls prepare(true); the loop ends at the first check after stop
                // clears capturing.
                while (capturing) {
                    fb.prepare(true);
                }
            }
        };
        captureThread.start();
    }
}
