/*
 * Stores a native handle value; release only sets the field to zero, and getHandle then returns 0.
 */
package unnamed;

/**
 * An entry backed by a native handle; 0 once released.
 */
public class EntryHandle implements Entry {
    private long handle;

    public EntryHandle(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return handle;
    }

    public void release() {
        handle = 0;
    }
}
