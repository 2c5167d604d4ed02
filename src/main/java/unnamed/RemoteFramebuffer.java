/*
 * Captures a screen projection into shared memory. Width, height and data space are set first;
 * initialize() then copies them into a FrameSource, creates a virtual display on its surface and
 * attaches the holder's MemoryFile if it is large enough. The source reports frames through
 * onFrameAvailable, which counts them under the shared lock object, and prepare() waits for a
 * frame, consumes one and lets the source prepare. release() frees the projection and the source,
 * wakes waiters and moves to DEAD, after which initialize and prepare do nothing.
 */
package unnamed;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.MemoryFile;
import android.view.Surface;

import java.util.logging.Logger;

public class RemoteFramebuffer implements FrameSource.FrameListener {
  public SharedMemoryHolder sharedMemory;
  public final Object lock;
  public ProjectionStore projectionStore;
  public FrameSource frameSource;
  public FramebufferState state;
  /**
   * Frames signalled by the source and not yet consumed; read and changed only while holding lock.
   */
  public int availableFrames = 0;
  public int format;
  public int width;
  public int dataSpace;
  public int height;
  public boolean running = true;
  /**
   * Makes the first prepare() wait for a frame even when forceWait is false.
   */
  public boolean firstFrame;
  public int rotation;
  public static final Logger log = VrcsLog.logger;

  public RemoteFramebuffer(Context context, Object lock, ProjectionStore projectionStore, SharedMemoryHolder sharedMemory) {
    this.sharedMemory = sharedMemory;
    this.lock = lock;
    this.frameSource = new DefaultFrameSource();
    this.projectionStore = projectionStore;
    this.state = FramebufferState.UNINITIALIZED;
    this.firstFrame = true;
  }

  /**
   * Rounds up to the next multiple: alignUp(1080, 32) is (1111 / 32) * 32 = 1088. An alignment of
   * 0 divides by zero.
   */
  public static int alignUp(int value, int alignment) {
    return ((value + alignment - 1) / alignment) * alignment;
  }

  public void onFrameAvailable(FrameSource source) {
    synchronized(lock) {
      // Callbacks from a source that has been replaced or released are ignored; notifyAll wakes
      // any thread in waitForFrame.
      if (this.frameSource == source) {
        ++availableFrames;
        lock.notifyAll();
      }
    }
  }

  public void initialize() throws FramebufferException {
    // Runs only once; later calls do nothing, and an exception thrown below leaves the state
    // UNINITIALIZED.
    if (this.state != FramebufferState.UNINITIALIZED)
      return;

    frameSource.setListener(this);
    frameSource.setWidth(width);
    frameSource.setHeight(height);
    frameSource.setFormat(format);
    frameSource.setRotation(rotation);
    frameSource.setDataSpace(dataSpace);
    frameSource.markInitialized();

    // The lowest flag bit swaps the display's two dimensions
    boolean swapped = (getFlags() & 1) == 1;
    Surface surface = frameSource.getSurface();
    if (!projectionStore.createVirtualDisplay(surface, "Remote Control Display", swapped ? height : width,
      swapped ? width : height))
      throw new FramebufferException("Failed to create the Virtual Display");

    int bufferSize = computeBufferSize();

    // A file shorter than the computed size is dropped, so the state set below ends as INITIALIZED
    // and prepare() will refuse to run.
    if (sharedMemory.getMemoryFile() != null && sharedMemory.getMemoryFile().length() < bufferSize) {
      log.warning("RemoteControl: Existing MemoryFile too small");
      sharedMemory.setMemoryFile(null);
    }

    if (sharedMemory.getMemoryFile() != null) {
      frameSource.setMemoryFile(sharedMemory.getMemoryFile());
    }

    state = (sharedMemory.getMemoryFile() == null) ? FramebufferState.INITIALIZED : FramebufferState.HAVE_MEMORY_FILE;
  }

  public void setWidth(int width) {
    this.width = width;
  }

  public void setSurface(Surface surface) {
    // Null switches the projection back to the frame source's own surface.
    if (surface == null)
      projectionStore.setSurface(frameSource.getSurface());
    else
      projectionStore.setSurface(surface);
  }

  public void setHeight(int height) {
    this.height = height;
  }

  public void setDataSpace(int dataSpace) {
    this.dataSpace = dataSpace;
  }

  public void prepare(boolean forceWait) {
    if (state != FramebufferState.HAVE_MEMORY_FILE) {
      log.severe("RemoteControl: MemoryFile not set");
      return;
    }

    // Waits up to one second outside the block; the frame is then consumed under the lock and the
    // source is told whether a new one arrived, so after a timeout it still prepares, with false.
    if (forceWait || firstFrame)
      waitForFrame(1000);

    synchronized(lock) {
      // Note: state may have changed while we were waiting.
      if (state != FramebufferState.HAVE_MEMORY_FILE)
        return;

      boolean frameAvailable = tryConsumeFrame();

      frameSource.prepare(frameAvailable);
    }

    firstFrame = false;
  }

  public void release() {
    // Repeated calls return at once; clearing running below also ends any wait in progress.
    if (state == FramebufferState.DEAD)
      return;

    synchronized(lock) {
      projectionStore.release();
      projectionStore = null;
      frameSource.release();
      frameSource = null;

      running = false;
      lock.notifyAll();

      state = FramebufferState.DEAD;
    }
  }

  public int getStride() {
    return frameSource.getStride();
  }

  public int getHeightInfo() {
    return frameSource.getHeightInfo();
  }

  public int getDepth() {
    return frameSource.getDepth();
  }

  public int getPixelFormat() {
    return frameSource.getPixelFormat();
  }

  public int getFlags() {
    return frameSource.getFlags();
  }

  public final void waitForFrame(final long timeout) {
    synchronized(lock) {
      // A negative timeout waits with no limit until a frame arrives or release clears running;
      // interrupts are swallowed and the loop goes on.
      if (timeout < 0L) {
        while (running) {
          if (availableFrames > 0)
            break;

          try {
            lock.wait();
          } catch (InterruptedException ignored) {
          }
        }
      } else {
        long startTime = System.currentTimeMillis();
        long waitTime = timeout;

        while (running) {
          if (availableFrames > 0)
            break;

          try {
            lock.wait(waitTime);
          } catch (InterruptedException e) {
            // Ignore.
          }

          // Remaining time is measured from the start: with timeout 1000 and 400 ms elapsed, the
          // next wait is 600 ms.
          waitTime = (timeout - (System.currentTimeMillis() - startTime));

          if (waitTime <= 0L)
            break;
        }
      }
    }
  }

  public final boolean tryConsumeFrame() {
    synchronized (lock) {
      // After release no frame is handed out, whatever the count.
      if (!running)
        return false;

      if (availableFrames > 0)
      {
        --availableFrames;
        return true;
      }

      return false;
    }
  }

  public final int computeBufferSize() {
    int bufferSize = frameSource.getCapacity();

    // -1 means the source gives no capacity, so the size is derived. Example: width 1080,
    // height 1920 and 4 bytes per pixel give 1088 * 1920 * 4 = 8,355,840.
    if (bufferSize == -1) {
      PixelFormat pf = new PixelFormat();
      PixelFormat.getPixelFormatInfo(getPixelFormat(), pf);
      bufferSize = alignUp(width, 32) * height * pf.bytesPerPixel;
    }
    return bufferSize;
  }

  public enum FramebufferState {
    UNINITIALIZED,
    INITIALIZED,
    HAVE_MEMORY_FILE,
    DEAD
  }

  public static class FramebufferException extends Exception {
    public FramebufferException(String message) {
      super(message);
    }
  }

  public static class SharedMemoryHolder {

    public MemoryFile memoryFile;

    public MemoryFile getMemoryFile() {
      return memoryFile;
    }

    public void setMemoryFile(MemoryFile memoryFile) {
      this.memoryFile = memoryFile;
    }
  }
}
