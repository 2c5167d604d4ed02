/*
 * Abstract frame source guarded by a small state machine. Geometry, format, rotation and
 * data-space setters work only while UNINITIALIZED; markInitialized then moves to INITIALIZED and
 * marks the source available, and prepare and getSurface require INITIALIZED. The listener and
 * memory file may be set in either of those two states. Capacity, stride, depth, pixel format and
 * flags come from subclasses. Failures through error or fail set ERROR, log the message and throw,
 * so no later state check passes except one that lists ERROR.
 */
package unnamed;

import android.os.MemoryFile;
import android.view.Surface;

import java.util.logging.Logger;

public abstract class FrameSource {
    public static final Logger LOG = VrcsLog.logger;

    public interface FrameListener {
        void onFrameAvailable(FrameSource frameSource);
    }

    public enum SourceState {
        UNINITIALIZED,
        INITIALIZED,
        ERROR,
        DEAD
    }

    public abstract int getCapacity();

    public abstract void release();

    /** Row length in pixels. */
    public abstract int getStride();

    public abstract int getHeightInfo();

    /** Bytes per pixel. */
    public abstract int getDepth();

    public abstract int getPixelFormat();

    /** Bit 0 set: the display's two dimensions are swapped. */
    public abstract int getFlags();

    /**
     * Set true by markInitialized and cleared by each getSurface call.
     */
    public boolean available;
    public int bufferId = -1;
    public int dataSpace = -1;
    public int format = -1;
    public int height = -1;
    public FrameListener listener;
    public MemoryFile memoryFile;
    public int rotation = -1;
    public Surface surface;
    public SourceState state = SourceState.UNINITIALIZED;
    public int timestamp = -1;
    public int width = -1;
    public int maxFrames = -1;

    /**
     * Returns if the current state equals any listed state, otherwise throws
     * IllegalStateException; called with no states it always throws.
     */
    public void checkState(SourceState... states) {
        for (SourceState s : states) {
            if (state == s) {
                return;
            }
        }
        throw new IllegalStateException("Not valid in state " + state.toString());
    }

    /**
     * Declared to return RuntimeException but always throws, so callers may write throw
     * error(...); the state is already ERROR when the exception leaves.
     */
    public RuntimeException error(String message) {
        state = SourceState.ERROR;
        LOG.severe(message);
        throw new RuntimeException(message);
    }

    public void fail(String message) {
        error(message);
    }

    public void markDead() {
        state = SourceState.DEAD;
    }

    public void markInitialized() {
        // Only one transition out of UNINITIALIZED is allowed, so a second call throws
        // IllegalStateException.
        checkState(SourceState.UNINITIALIZED);
        state = SourceState.INITIALIZED;
        available = true;
    }

    public void setRotation(int rotation) {
        checkState(SourceState.UNINITIALIZED);
        this.rotation = rotation;
    }

    public void setFormat(int format) {
        checkState(SourceState.UNINITIALIZED);
        this.format = format;
    }

    /**
     * Requires INITIALIZED and a memory file; a null memory file moves the source to ERROR and
     * throws.
     */
    public void prepare(boolean frameAvailable) {
        checkState(SourceState.INITIALIZED);
        if (this.memoryFile == null) {
            fail("MemoryFile must not be null.");
        }
    }

    public void setWidth(int width) {
        checkState(SourceState.UNINITIALIZED);
        this.width = width;
    }

    public boolean setListener(FrameListener frameListener) {
        checkState(SourceState.UNINITIALIZED, SourceState.INITIALIZED);
        this.listener = frameListener;
        return false;
    }

    public void setHeight(int height) {
        checkState(SourceState.UNINITIALIZED);
        this.height = height;
    }

    public void setMemoryFile(MemoryFile memoryFile) {
        checkState(SourceState.UNINITIALIZED, SourceState.INITIALIZED);
        this.memoryFile = memoryFile;
    }

    public void setDataSpace(int dataSpace) {
        checkState(SourceState.UNINITIALIZED);
        this.dataSpace = dataSpace;
    }

    /**
     * The state check runs first, so a source that is not INITIALIZED throws without touching
     * available.
     */
    public Surface getSurface() {
        checkState(SourceState.INITIALIZED);
        this.available = false;
        return this.surface;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getFormat() {
        return this.format;
    }

    public int getRotation() {
        return this.rotation;
    }

    public int getDataSpace() {
        return this.dataSpace;
    }

}
