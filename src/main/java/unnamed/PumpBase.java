/*
 * Thread base for the pumps. run opens the RTT estimator, calls pump, records a CodedException on
 * the connection, closes the estimator, and shuts the connection down unless stopPump has cleared
 * running.
 */
package unnamed;

/**
 * A pump thread between the bearer and the connection. It runs pump until the pump ends or
 * stopPump is called; a pump that ends by itself shuts the connection down. The round-trip
 * estimate is timed from the write pump's first send after a read (startTiming) to the next data
 * read (stopTiming) and reported to the listener.
 */
public abstract class PumpBase extends Thread {
    public Connection connection;
    public final RttEstimator rttEstimator;
    /**
     * Volatile so the pump thread sees stopPump's write; run checks it to tell a requested stop
     * from a pump that ended by itself.
     */
    public volatile boolean running = true;
    /**
     * Guarded by this object's lock; repeated startTiming calls before a stopTiming start only one
     * measurement.
     */
    public boolean timing;

    public PumpBase(RttListener rttListener) {
        rttEstimator = new RttEstimator(rttListener);
    }

    public boolean isRunning() {
        return running;
    }

    public abstract void pump() throws CodedException;

    public void stopPump() {
        running = false;
        // The interrupt wakes a pump that is blocked in an interruptible wait.
        interrupt();
    }

    public synchronized void startTiming() {
        if (!timing) {
            timing = true;
            rttEstimator.start(true);
        }
    }

    public synchronized void stopTiming() {
        if (timing) {
            timing = false;
            rttEstimator.stopTiming();
        }
    }

    @Override
    public void run() {
        rttEstimator.onOpen();
        try {
            pump();
        } catch (CodedException e) {
            // The error is set before the shutdown below, so the connection carries the cause.
            connection.setError(e);
        }
        rttEstimator.onClose();
        if (running) {
            connection.shutdown();
        }
    }
}
