/*
 * Runs a thread that drains a queue of buffers to the output stream. queueBuffer() appends a
 * buffer and wakes the thread. takeBuffer() waits until a buffer arrives or the pump stops.
 * pumpData() writes and flushes each buffer, then hands it back through the connection's core. The
 * queue and the waiting share this object's monitor.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * Writes the core's output buffers to the bearer's stream in order, from 0 to limit, and gives
 * each back to the core.
 */
public class WritePump extends DataPump {
    public OutputStream output;
    public final LinkedList<ByteBuffer> buffers = new LinkedList<>();

    public WritePump(RttListener rttListener, OutputStream outputStream) {
        super(rttListener);
        this.output = outputStream;
        setName("WritePump");
    }

    public synchronized void queueBuffer(ByteBuffer byteBuffer) {
        buffers.add(byteBuffer);
        notifyAll();
    }

    public final synchronized ByteBuffer takeBuffer() {
        while (buffers.isEmpty() && isRunning()) {
            try {
                // An interrupt only repeats the check, so the wait ends only when a buffer arrives
                // or the pump stops running.
                wait();
            } catch (InterruptedException unused) {
            }
        }
        // Returns null once the pump stops, even while buffers are still queued, which ends
        // pumpData()'s loop.
        return isRunning() ? buffers.pollFirst() : null;
    }

    @Override
    public void pumpData() throws IOException {
        ByteBuffer buffer;
        while ((buffer = takeBuffer()) != null) {
            startTiming();
            try {
                // Writes from index 0 of the backing array, ignoring the buffer's position, so the
                // buffer must be array-backed with no array offset.
                output.write(buffer.array(), 0, buffer.limit());
                output.flush();
            } finally {
                // The buffer goes back to the core even when the write or flush throws.
                connection.core.recycleOutputBuffer(buffer);
            }
        }
    }
}
