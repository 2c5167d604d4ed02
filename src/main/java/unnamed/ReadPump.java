/*
 * Background reader that fills pooled 16 KiB buffers from an input stream and passes each filled
 * buffer to the connection. Four buffers are preallocated and takeBuffer blocks until one is
 * returned through releaseBuffer, so at most four buffers are out at once. End of stream records
 * coded error 20 and shuts the connection down; interrupt closes the stream before interrupting
 * the thread.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.LinkedList;
import java.util.logging.Logger;

public class ReadPump extends DataPump {
    public static final Logger LOG = Logger.getLogger("com.lantarex.serversdk");
    public InputStream input;
    public LinkedList<ByteBuffer> buffers;

    public ReadPump(RttListener rttListener, InputStream inputStream) {
        super(rttListener);
        this.input = inputStream;
        this.buffers = new LinkedList<>();
        for (int i = 0; i < 4; i++) {
            releaseBuffer(ByteBuffer.allocate(16384));
        }
        setName("ReadPump");
    }

    @Override
    public void pumpData() {
        // Checked exceptions are rethrown undeclared; DataPump.pump still catches the IOException
        try {
            try {
                while (isRunning()) {
                    ByteBuffer buffer = takeBuffer();
                    if (buffer == null) {
                        return;
                    }
                    // Reads into the array from index 0; after clear the position is 0, so the
                    // limit alone marks the valid bytes.
                    int read = this.input.read(buffer.array());
                    if (read < 0) {
                        LOG.info("ReadPump: connection closed " + read);
                        this.connection.setError(new CodedException(20));
                        this.connection.shutdown();
                        return;
                    } else if (read == 0) {
                        // A zero-byte read puts the buffer straight back so the pool does not
                        // shrink.
                        releaseBuffer(buffer);
                    } else {
                        ((Buffer) buffer).limit(read);
                        // The connection now owns the buffer; it rejoins the pool only when
                        // releaseBuffer is called with it.
                        this.connection.onBufferRead(buffer);
                    }
                }
            } catch (IOException e) {
                throw e;
            } catch (Throwable th) {
                // Any throwable other than IOException is wrapped in coded error 102.
                throw new CodedException(102, new UndeclaredThrowableException(th, "Throwable from bearer"));
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public synchronized void releaseBuffer(ByteBuffer byteBuffer) {
        ((Buffer) byteBuffer).clear();
        this.buffers.add(byteBuffer);
        // Wakes a thread blocked in takeBuffer.
        notifyAll();
    }

    public final synchronized ByteBuffer takeBuffer() {
        ByteBuffer buffer = null;
        // Returns null only once the pump stops running; interrupts are swallowed, and the loop
        // rechecks isRunning after each wakeup.
        while (buffer == null && isRunning()) {
            buffer = this.buffers.pollFirst();
            if (buffer == null) {
                try {
                    wait();
                } catch (InterruptedException unused) {
                }
            }
        }
        return buffer;
    }

    @Override
    public void interrupt() {
        try {
            this.input.close();
        } catch (IOException e) {
            LOG.severe("Caught IOException from read stream close: " + e.toString());
        } catch (Throwable th) {
            LOG.severe("Caught Throwable from read stream close: " + th.toString());
        }
        super.interrupt();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast lets a checked exception escape undeclared; the RuntimeException
        // return type only lets callers write throw.
        throw (T) thrown;
    }
}
