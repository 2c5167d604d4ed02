package unnamed;

import com.lantarex.vncserver.android.implementation.VncCoreServer;

import java.nio.ByteBuffer;
import java.util.logging.Logger;

/**
 * The session thread. It opens the bearer link, prepares the server, starts the pumps and runs the
 * core's connection loop until the viewer goes, an error occurs or a stop is requested; it then
 * tears the session down and reports the end through destroyHandlerCb (code 0 after a requested
 * stop, else the first error). Bytes read from the bearer go to the core's input queue; the
 * core's output goes to the write pump, which hands each buffer back to the core.
 */
public class Connection extends Thread implements VncCoreServer.BufferListener, RttListener {
    public static final Logger logger = Logger.getLogger("com.lantarex.serversdk");

    public final BearerConnection bearerConnection;
    public final VncServerImpl server;
    public final VncCoreServer core;
    public ReadPump readPump;
    public WritePump writePump;
    public CodedException error;
    public volatile boolean stopRequested;
    public volatile boolean keepRemoteControl;
    public volatile int rtt = -1;

    public Connection(BearerConnection bearerConnection, VncServerImpl server, VncCoreServer core) {
        this.bearerConnection = bearerConnection;
        this.server = server;
        this.core = core;
        setName("VncConnection");
    }

    @Override
    public void run() {
        try {
            // Blocks until the viewer is reached. If it fails, control goes straight to teardown
            // with both pumps still null, which stopPump and the buffer loop allow for.
            bearerConnection.open();
            readPump = new ReadPump(this, bearerConnection.input);
            readPump.connection = this;
            writePump = new WritePump(this, bearerConnection.output);
            writePump.connection = this;
            server.sendServerKey();
            server.sendDeviceName();
            server.applyCapabilityFlags();
            server.updateFlipMode();
            server.reregisterExtensions();
            server.createTransport();
            core.markConnected();
            // A stop or error that came before markConnected would otherwise be lost.
            synchronized (this) {
                if (stopRequested || error != null) {
                    core.disconnect();
                }
            }
            readPump.start();
            writePump.start();
            core.handleConnection();
        } catch (CodedException e) {
            setError(e);
        } catch (RuntimeException e) {
            // Unexpected runtime failures are wrapped with code 102, so they end the session
            // through the same teardown and report path.
            setError(new CodedException(102, e));
        }
        // Server hooks run first. The link is then closed so that blocked pump reads return, and
        // the pumps are stopped and joined before their buffers are handed back.
        server.onTearDown();
        bearerConnection.close();
        stopPump(readPump);
        stopPump(writePump);
        if (writePump != null) {
            // Output buffers not yet written go back to the core for the next connection.
            for (ByteBuffer buffer : writePump.buffers) {
                core.recycleOutputBuffer(buffer);
            }
        }
        server.stopRotationMonitor();
        server.releaseTransport();
        server.releaseFramebuffer();
        // A stop requested with keepRemoteControl true leaves the stub in place for a later
        // session.
        if (!keepRemoteControl) {
            server.releaseRemoteControlStub();
        }
        // The next session starts clean.
        server.clearClientConnected();
        server.clearDesktopSize();
        server.clearContextInfo();
        server.clearScalingState();
        server.clearViewerH264Support();
        server.resetSessionState();
        CodedException e;
        synchronized (this) {
            e = error;
        }
        logger.info("Connection ended" + (e == null ? "" : ": " + e.getMessage()));
        // Example: a requested stop leaves error null, so the report is code 0 with a null
        // exception; a failed open that threw code 20 is reported as 20 with that exception.
        server.destroyHandlerCb(e == null ? 0 : e.code, e);
    }

    /**
     * Accepts null because setup may fail before the pump exists. An interrupt while joining is
     * ignored so that teardown still finishes.
     */
    public static void stopPump(PumpBase pump) {
        if (pump != null) {
            pump.stopPump();
            try {
                pump.join();
            } catch (InterruptedException e) {
                // Continue tearing down.
            }
        }
    }

    /**
     * Both flags are set before the close, so the errors the close causes are dropped by setError
     * and the session reports code 0.
     */
    public void requestStop(boolean keepRemoteControl) {
        this.keepRemoteControl = keepRemoteControl;
        stopRequested = true;
        // Closing the link ends a blocked accept, connect or read.
        bearerConnection.close();
        shutdown();
    }

    /**
     * The app's answer to the viewer's key (acceptConnection, state 6).
     */
    public void setAccepted(boolean accepted) {
        core.acceptRemoteKey(accepted);
    }

    /**
     * Called by the core when the server is about to describe its framebuffer: the remote control
     * must be in place and the framebuffer mapped.
     */
    public void completeSetup() throws CodedException {
        if (!server.ensureRemoteControl()) {
            throw new CodedException(64);
        }
        server.waitForRemoteControl();
        server.setupRemoteControl();
        remapFramebuffer();
        server.startRotationMonitor();
    }

    public void remapFramebuffer() throws CodedException {
        // Passes CodedException through unchanged and wraps any other exception, checked or not,
        // in code 102, so callers only ever see CodedException.
        try {
            server.remapFramebuffer();
        } catch (CodedException e) {
            throw e;
        } catch (Exception e) {
            throw new CodedException(102, e);
        }
    }

    public void abort(CodedException e) {
        setError(e);
        shutdown();
    }

    public void notifyError(CodedException e) {
        abort(e);
    }

    /**
     * Keeps the first error; errors after a requested stop are not reported.
     */
    public synchronized void setError(CodedException e) {
        // Example: if a read fails with code 5 and a write then fails with code 7, only 5 is kept;
        // after requestStop, neither is kept.
        if (error == null && !stopRequested) {
            error = e;
        }
    }

    public void shutdown() {
        core.disconnect();
    }

    public void onBufferRead(ByteBuffer byteBuffer) {
        // Stops the write pump's timing before the buffer is queued, so the timing ends when
        // viewer data arrives rather than when the core handles it.
        writePump.stopTiming();
        core.queueInputBuffer(byteBuffer);
    }

    @Override
    public void onInputBuffer(ByteBuffer byteBuffer) {
        readPump.releaseBuffer(byteBuffer);
        // A device-info change from the remote control is applied between input and the next
        // update.
        if (server.consumePendingUpdate()) {
            try {
                remapFramebuffer();
            } catch (CodedException e) {
                // A failed remap ends the session through abort instead of throwing into the
                // core's callback.
                abort(e);
            }
        }
    }

    @Override
    public void onOutputBuffer(ByteBuffer byteBuffer) {
        server.countBlankedFrame();
        writePump.queueBuffer(byteBuffer);
    }

    @Override
    public void onRttChanged(int rtt) {
        logger.info("Round-trip time estimate: " + rtt + " ms");
        this.rtt = rtt;
    }
}
