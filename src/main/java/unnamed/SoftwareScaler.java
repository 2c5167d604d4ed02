/*
 * Shrinks the server's framebuffer in place by nearest-pixel sampling, using tables of source byte
 * offsets that are built once for each size. initialize() records the requested size and drops the
 * old tables; when the size fits inside the framebuffer, it fills one offset for each scaled
 * column and one for each scaled row. addDirtyRect() then rewrites the whole scaled image from
 * those tables. release() makes every later initialize() fail, while releaseBuffers() only drops
 * the tables until the next initialize(). Every method that touches this state is synchronized, so
 * scaling never runs against half-built tables.
 */
package unnamed;

import android.graphics.Rect;
import android.os.RemoteControl;

import java.nio.ByteBuffer;

/**
 * Scales the framebuffer in software when the RCS cannot: the scaled image is written, nearest
 * pixel, over the start of the server's framebuffer, with rows of getScaledStride() bytes.
 */
public class SoftwareScaler {
    public final VncServerImpl server;
    /**
     * The last requested size is kept even when initialization fails, so the one-argument
     * initialize() can retry it with new device info.
     */
    public int targetWidth;
    public int targetHeight;
    /**
     * Zero while no tables are held.
     */
    public int scaledWidth;
    public int scaledHeight;
    public int bytesPerPixel;
    /** Source byte offsets of each scaled column and row; null while no buffers are held. */
    public int[] columns;
    public int[] rows;
    /**
     * Once this is set, initialize() always fails; no method clears it.
     */
    public boolean released;

    public SoftwareScaler(VncServerImpl server) {
        this.server = server;
    }

    /**
     * Sets up again for new device info at the last requested size.
     */
    public synchronized boolean initialize(RemoteControl.DeviceInfo deviceInfo) {
        return initialize(deviceInfo, targetWidth, targetHeight);
    }

    /**
     * Fails for an empty size, a size larger than the framebuffer, or after release.
     */
    public synchronized boolean initialize(RemoteControl.DeviceInfo deviceInfo, int width, int height) {
        // Dropping the tables first means a failed call leaves none, so addDirtyRect() does
        // nothing until a later call succeeds.
        releaseBuffers();
        targetWidth = width;
        targetHeight = height;
        int sourceWidth = VncServerImpl.getFrameBufferWidth(deviceInfo);
        int sourceHeight = VncServerImpl.getFrameBufferHeight(deviceInfo);
        // This check comes after the size is stored, so a rejected request is still remembered for
        // the next retry.
        if (released || width <= 0 || height <= 0 || width > sourceWidth || height > sourceHeight) {
            return false;
        }
        bytesPerPixel = VncServerImpl.getBytesPerPixel(deviceInfo);
        int sourceStride = VncServerImpl.getFrameBufferStride(deviceInfo);
        columns = new int[width];
        rows = new int[height];
        for (int x = 0; x < width; x++) {
            // Scaled column x samples source column x * sourceWidth / width, rounded down. For
            // example, scaling 1080 to 540 at 4 bytes per pixel gives column 3 the offset (3 *
            // 1080 / 540) * 4 = 24. The long product keeps large sizes from overflowing int.
            columns[x] = (int) ((long) x * sourceWidth / width) * bytesPerPixel;
        }
        for (int y = 0; y < height; y++) {
            // Each row entry holds a whole source row's byte offset, so one addition gives a
            // pixel's position. Because width never exceeds sourceWidth, every sampled column lies
            // inside its row.
            rows[y] = (int) ((long) y * sourceHeight / height) * sourceStride;
        }
        scaledWidth = width;
        scaledHeight = height;
        return true;
    }

    public int getScaledWidth() {
        return scaledWidth;
    }

    public int getScaledHeight() {
        return scaledHeight;
    }

    /** Row length in bytes. */
    public int getScaledStride() {
        return scaledWidth * bytesPerPixel;
    }

    /**
     * The RCS rewrites whole frames, so the whole frame is scaled again. Scaled pixels never lie
     * after their source pixel, so working forwards reads each source before it is overwritten.
     */
    public synchronized void addDirtyRect(Rect rect) {
        // Without tables the framebuffer is not fetched at all; a null table or a null buffer ends
        // the call.
        ByteBuffer framebuffer = columns == null ? null : server.getFramebufferBuffer();
        if (framebuffer == null) {
            return;
        }
        // Scaled rows are packed at getScaledStride() bytes, not at the source stride.
        int stride = getScaledStride();
        for (int y = 0; y < scaledHeight; y++) {
            for (int x = 0; x < scaledWidth; x++) {
                int source = rows[y] + columns[x];
                int target = y * stride + x * bytesPerPixel;
                // Absolute get and put leave the buffer's position and limit unchanged.
                for (int i = 0; i < bytesPerPixel; i++) {
                    framebuffer.put(target + i, framebuffer.get(source + i));
                }
            }
        }
    }

    public synchronized void releaseBuffers() {
        columns = null;
        rows = null;
        scaledWidth = 0;
        scaledHeight = 0;
    }

    public synchronized void release() {
        released = true;
    }
}
