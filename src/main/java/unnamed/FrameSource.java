package unnamed;

import android.os.MemoryFile;
import android.view.Surface;

import java.util.logging.Logger;

/**
 * Frame source with a one-way state: UNINITIALIZED, then INITIALIZED; ERROR and DEAD are set from
 * any state. Setters check the state first.
 */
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

    public boolean available;
    /**
     * -1 means not yet set, for this and the other int fields.
     */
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
     * Throws IllegalStateException unless the current state is one of those given.
     */
    public void checkState(SourceState... sourceStateArr) {
        for (SourceState s : sourceStateArr) {
            if (state == s) {
                return;
            }
        }
        throw new IllegalStateException("Not valid in state " + state.toString());
    }

    /**
     * Always throws after moving to ERROR and logging, so it never returns normally.
     */
    public RuntimeException error(String str) {
        state = SourceState.ERROR;
        LOG.severe(str);
        throw new RuntimeException(str);
    }

    public void fail(String str) {
        error(str);
    }

    public void markDead() {
        state = SourceState.DEAD;
    }

    /**
     * Only valid once, from UNINITIALIZED; it also marks the surface as available.
     */
    public void markInitialized() {
        checkState(SourceState.UNINITIALIZED);
        state = SourceState.INITIALIZED;
        available = true;
    }

    public void onFrameDropped(int i) {
        checkState(SourceState.UNINITIALIZED);
        this.rotation = i;
    }

    public void onSizeChanged(int i) {
        checkState(SourceState.UNINITIALIZED);
        this.format = i;
    }

    public void prepare(boolean z) {
        checkState(SourceState.INITIALIZED);
        // A missing memory file moves the source to ERROR and throws.
        if (this.memoryFile == null) {
            fail("MemoryFile must not be null.");
        }
    }

    public void setBufferId(int i) {
        checkState(SourceState.UNINITIALIZED);
        this.width = i;
    }

    public boolean setListener(FrameListener frameListener) {
        checkState(SourceState.UNINITIALIZED, SourceState.INITIALIZED);
        this.listener = frameListener;
        // Always returns false.
        return false;
    }

    public void setMaxFrames(int i) {
        checkState(SourceState.UNINITIALIZED);
        this.height = i;
    }

    public void setMemoryFile(MemoryFile memoryFile2) {
        checkState(SourceState.UNINITIALIZED, SourceState.INITIALIZED);
        this.memoryFile = memoryFile2;
    }

    public void setTimestamp(int i) {
        checkState(SourceState.UNINITIALIZED);
        this.dataSpace = i;
    }

    /**
     * Handing out the surface clears the available flag.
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
