/*
 * Captures frames from the virtual display through an ImageReader whose listener runs on a
 * dedicated HandlerThread. markInitialized must run after width and height are set; it builds the
 * reader and publishes its surface. Each time a frame arrives, the current FrameListener is told;
 * prepare(true) then copies the newest image into memoryFile. Each row is written at a pitch of
 * getStride() pixels of four bytes. release closes the reader and stops the thread.
 */
package unnamed;

import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Frame source backed by an ImageReader: the virtual display draws into its surface, and prepare
 * copies the latest frame into the memory file, rows padded to getStride() pixels.
 */
public class DefaultFrameSource extends FrameSource {
    public ImageReader imageReader;
    public HandlerThread thread;

    @Override
    public void markInitialized() {
        super.markInitialized();
        // The thread must be started before its looper can back the Handler passed to the
        // listener.
        thread = new HandlerThread("RemoteControl frames");
        thread.start();
        // The reader holds two images, so every acquired image has to be closed before more can
        // arrive.
        imageReader = ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, 2);
        imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                // The field is read once so that the null check and the call use the same
                // listener.
                FrameListener frameListener = listener;
                if (frameListener != null) {
                    frameListener.onFrameAvailable(DefaultFrameSource.this);
                }
            }
        }, new Handler(thread.getLooper()));
        // The surface is assigned last, once the listener is already in place to receive frames.
        surface = imageReader.getSurface();
    }

    @Override
    public void prepare(boolean frameAvailable) {
        super.prepare(frameAvailable);
        if (!frameAvailable) {
            return;
        }
        // acquireLatestImage discards older queued images, so only the newest frame is copied.
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer pixels = plane.getBuffer();
            // Example: a width of 720 gives 2880 bytes per row, copied out of a source row that
            // may be longer.
            int rowBytes = width * getDepth();
            byte[] row = new byte[rowBytes];
            for (int y = 0; y < height; y++) {
                // Each source row starts at a multiple of the plane's row stride, which can exceed
                // width times four.
                pixels.position(y * plane.getRowStride());
                pixels.get(row, 0, rowBytes);
                // The destination offset uses the padded stride, so with width 720 row y starts at
                // y*getStride()*4.
                memoryFile.writeBytes(row, 0, y * getStride() * getDepth(), rowBytes);
            }
        } catch (IOException ex) {
            LOG.severe("RemoteControl: failed to copy frame: " + ex);
        } finally {
            // The image is closed on every path, which frees a reader slot for the next frame.
            image.close();
        }
    }

    @Override
    public int getCapacity() {
        // Derived by the caller from the stride, height and pixel format.
        return -1;
    }

    @Override
    public void release() {
        // When markInitialized never ran there is nothing to close, but the source is still marked
        // dead.
        if (imageReader != null) {
            imageReader.close();
            thread.quitSafely();
        }
        markDead();
    }

    @Override
    public int getStride() {
        return RemoteFramebuffer.alignUp(width, 32);
    }

    @Override
    public int getHeightInfo() {
        return height;
    }

    @Override
    public int getDepth() {
        return 4;
    }

    @Override
    public int getPixelFormat() {
        return PixelFormat.RGBA_8888;
    }

    @Override
    public int getFlags() {
        // The reader always has the display's own size, so the dimensions are never swapped.
        return 0;
    }
}
