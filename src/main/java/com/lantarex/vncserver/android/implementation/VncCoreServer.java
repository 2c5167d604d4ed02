/*
 * Drives a native core through a long handle, a queue of input byte buffers, a queue of output
 * byte buffers and a set of flags that decide when the session counts as idle. initialize creates
 * the handle, handleConnection runs the pump loop on the calling thread, and stopServer releases
 * the handle. On each pass the loop steps the core, feeds queued input into it and fills output
 * buffers from it; buffers are then passed to a BufferListener. Other threads change flags, queue
 * rectangles or call native setters through synchronized methods, and changes meant for the loop
 * raise changeCount and call notifyAll so the loop wakes before its timed wait ends. Event-style
 * methods cast their arguments and forward them to the VncServerImpl delegate, and results of
 * performCheck reach callbacks kept in a map keyed by request id.
 */
package com.lantarex.vncserver.android.implementation;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.util.Pair;

import java.io.FileDescriptor;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

import unnamed.CodedException;
import unnamed.ClientDisplayConfiguration;
import unnamed.ClientEventConfiguration;
import unnamed.ControlUpdate;
import unnamed.DeviceStatus;
import unnamed.ProtocolVersion;
import unnamed.Environment;
import unnamed.FramebufferBlockingNotification;
import unnamed.HandlerType;
import unnamed.MonitorLock;
import unnamed.OlcFailureReason;
import unnamed.OlcTrigger;
import unnamed.ServerEventConfiguration;
import unnamed.VncAudioBlockingNotification;
import unnamed.VncContextInformation;
import unnamed.VncDisplayConfiguration;
import unnamed.VncServerImpl;

/**
 * Mutable state is read and written under this object's monitor, except pendingCallbacks, which
 * has its own lock. The monitor doubles as the condition variable: changes call notifyAll and
 * waits go through wait(), so every waiting loop rechecks its condition after it wakes.
 */
public class VncCoreServer implements MonitorLock {
    public static final Logger logger;
    /**
     * Set only after a successful System.loadLibrary, so after a failed load a later call tries
     * again.
     */
    public static boolean libraryLoaded;
    public final VncServerImpl delegate;
    public final Lock lock = new ReentrantLock();
    /**
     * Zero means no native instance is live. initialize sets it only while it is zero, stopServer
     * clears it, and many entry points check it first and then log, return or throw.
     */
    private long handle;

    public VncCoreServer(VncServerImpl vncServerImpl) {
        this.delegate = vncServerImpl;
        this.outputBuffers = new LinkedList<>();
        this.inputBuffers = new LinkedList<>();
    }

    /**
     * Counts pending changes for runLoop. Setters raise it; runLoop takes one off per pass and
     * adds Z() plus the progress of processInput and processOutput. It sleeps only once the count
     * is zero or below.
     */
    public int changeCount;
    /**
     * inputBlocked is the wanted state, recomputed by updateInputBlocked; lastInputBlocked holds
     * the value last passed to j(boolean), so runLoop calls j only when the two differ.
     */
    public boolean inputBlocked;
    public boolean lastInputBlocked;
    public boolean serverRunning;
    public boolean keyAccepted;
    /**
     * Set by awaitReady and frameBufferBlockingRequestHandled. While set, isIdle reports idle
     * unless J() or suspended decides otherwise. disconnect, resetServer and releaseExclusive
     * clear it.
     */
    public boolean blocked;
    /**
     * Set by setMlNotifyPending and cleared by displayModeUpdated while connected; while set,
     * isIdle treats the session as idle, as it does for blocked.
     */
    public boolean mlNotifyPending;
    public boolean suspended;
    /**
     * When set, isIdle returns true before any other check and screenUpdated drops updates;
     * resetServer and initialize clear it.
     */
    public boolean screenUpdatesDisabled;
    /**
     * resetIfRequested passes this as the hard-reset flag. Only initialize clears it, so after a
     * request every later reset passes true.
     */
    public boolean reconnectRequested;
    public ConnectionState state;
    public boolean stopRequested;
    public boolean rotationLocked;
    public boolean blanked;
    public boolean paused;
    public boolean readOnly;
    public boolean secure;
    /**
     * Filled by addDirtyRect and queueFrameBufferSize; flushDirtyRects sends and empties it on
     * idle passes of runLoop.
     */
    public ArrayList<Rect> dirtyRects = new ArrayList<>();
    /**
     * Has its own lock rather than this object's monitor, so getCallback can find a callback
     * without waiting for the thread that holds the monitor. Entries stay in the map after their
     * result is reported.
     */
    public final HashMap<Long, CompletionCallback> pendingCallbacks = new HashMap<>();
    public final AtomicLong requestIds = new AtomicLong(1000L);
    /**
     * FIFO of output buffers. processOutput fills the front one, and drainOutput removes it once
     * it holds data; recycleOutputBuffer appends a cleared buffer at the back. Buffers must be
     * array-backed because processOutput writes through array().
     */
    public final LinkedList<ByteBuffer> outputBuffers;
    public BufferListener bufferListener;
    /**
     * FIFO of buffers fed from position to limit. processInput removes the front one once it is
     * used up and returns it through onInputBuffer. A non-empty queue keeps runLoop going after a
     * disconnect.
     */
    public final LinkedList<ByteBuffer> inputBuffers;

    static {
        logger = Logger.getLogger("com.lantarex.serversdk");
    }

    public static Class<CodedException> getChannelExceptionClass() {
        return CodedException.class;
    }

    public static Class<HandlerType> getHandlerTypeClass() {
        return HandlerType.class;
    }

    private native boolean J();

    private native boolean K();

    private native boolean L();

    private native boolean M();

    private native boolean N();

    private native int O();

    private native void P();

    private native int Q();

    private native int R();

    private native int S();

    private native void T();

    private native void U();

    private native void V();

    private native int W();

    private native int X();

    private native void Y();

    private native int Z();

    private native int a(byte[] data, int offset, int length);

    private native long a(String certificate, String privateKey, String caCertificate, String keyPassword,
            Class<VncDisplayConfiguration> displayConfigurationClass, Class<ClientDisplayConfiguration> clientDisplayConfigClass,
            Class<ServerEventConfiguration> serverEventConfigClass, Class<ClientEventConfiguration> clientEventConfigClass,
            Class<VncAudioBlockingNotification> audioBlockingNotificationClass,
            Class<FramebufferBlockingNotification> framebufferBlockingRequestClass, Class<DeviceStatus> deviceStatusClass,
            Class<ControlUpdate> controlUpdateClass, String options);

    private native void a(int pixelWidth, int pixelHeight, int colorModel, int channelMask, int rawChannels);

    private native void a(long requestId, boolean production, boolean mode) throws CodedException;

    private native void a(FileDescriptor sharedMemoryDescriptor, int bitsPerChannel);

    private native void a(boolean clear, int serverMajorVersion, int serverMinorVersion, int framebufferConfiguration,
            int relativePixelWidth, int relativePixelHeight, int pixelFormatSupport);

    private native void a(boolean clear, String keyboardLanguage, String keyboardCountry, String uiLanguage,
            String uiCountry, int knobKeySupport, int deviceKeySupport, int multimediaKeySupport, int keyEventSupport,
            int pointerEventSupport);

    private native byte[] aa();

    private native void ab();

    private native void ac();

    private native ByteBuffer ad();

    private native int ae();

    private native int af();

    private native int ag() throws CodedException;

    private native int ah() throws CodedException;

    private native int b(NativeDisplay display);

    private native int b(byte[] buffer, int offset, int length);

    private native void b(int scaleFlag, int viewPixelWidth, int viewPixelHeight);

    private native void b(int featureKey, byte[] value);

    private native void b(int extensionCode, byte[] bytes, int sliceStart, int length);

    private native void b(String user, String password);

    private native void b(String realServerHost, String realServerPort, String customerId, String customerToken,
            String apiServerHost, String apiServerPort);

    private native void b(List<Pair<Rect, int[]>> contextInformation);

    private native void b(boolean include, int rsrvCapFlag);

    private native void c(int x, int y, int width, int height);

    private native void c(int featureCode, boolean flag);

    private native void c(Rect outputRectangle);

    private native void c(int[] mapping, int[] xAxisMax, int[] xAxisHandledBy, int[] yAxisMax, int[] yAxisHandledBy);

    private native int d(int[] features);

    private native void d(int frameX, int frameY, int frameWidth, int frameHeight);

    private native void d(int capMessage, boolean critical);

    private native void d(int[] mapping, int[] xAxisMax, int[] xAxisHandledBy, int[] yAxisMax, int[] yAxisHandledBy);

    private native void e(int scaledWidth, int scaledHeight, int scaledOriginX, int scaledOriginY);

    private native void e(byte[] sessionKey);

    private native boolean e(int[] features);

    private native void f(int applicationId, int blockingReason);

    private native void f(byte[] clipboardData);

    private native void g(int capMessage, int capValue);

    private native void h(String deviceName);

    private native int i(String extensionName);

    private native void i(boolean hard);

    private native void j(int speedLimit);

    private native void j(boolean inputBlocked);

    private native byte[] j(String customString);

    private native void k(boolean accepted);

    private native byte[] k(int count);

    private native void l(int mode);

    private native void l(boolean accepted);

    private native void m(int index);

    private native void m(boolean freeze);

    private native void n(int features);

    private native void o(int requestId);

    private native void p(int requestId);

    private native void q(int rotation);

    /**
     * screenUpdatesDisabled wins over everything; J() or suspended then force false. After that,
     * any of L(), N(), blocked or mlNotifyPending gives true. Failing those, blockForReply
     * requires K() to be false and checkOutput requires M() to be true. With both arguments false,
     * as runLoop passes them, the last clause is always true, so the result is true whenever J()
     * is false and the session is not suspended.
     */
    private boolean isIdle(boolean blockForReply, boolean checkOutput) {
        if (this.screenUpdatesDisabled) {
            return true;
        }
        if (J() || this.suspended) {
            return false;
        }
        return L() || N() || this.blocked || this.mlNotifyPending
                || ((!blockForReply || !K()) && (!checkOutput || M()));
    }

    /**
     * Timed wait on this object's monitor, so the caller must hold it. Interruption is swallowed
     * and the caller's loop rechecks its own condition; a notifyAll from any setter ends the wait
     * early.
     */
    private void waitMillis(int millis) {
        try {
            wait(millis);
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    /**
     * Without a running server and a live handle it only marks the state Disconnected. Otherwise
     * it calls i(force) and leaves the state unchanged. Either way it clears blocked and
     * screenUpdatesDisabled and wakes runLoop and any waiters, so the caller must hold the
     * monitor.
     */
    private void resetServer(boolean force) {
        if (!this.serverRunning || this.handle == 0) {
            this.state = ConnectionState.Disconnected;
        } else {
            logger.info((force ? "Hard " : "Soft ") + "resetting VNC Automotive core server");
            i(force);
        }
        this.blocked = false;
        this.screenUpdatesDisabled = false;
        this.changeCount++;
        notifyAll();
    }

    /**
     * Calls freezeServer only on a change. Repeated true values from displayModeUpdated and
     * frameBufferBlockingRequestHandled therefore give a single m(true) until releaseExclusive
     * turns the flag back to false. With no live handle the flag still changes while freezeServer
     * only logs.
     */
    private synchronized void setKeyAccepted(boolean accepted) {
        if (this.keyAccepted != accepted) {
            this.keyAccepted = accepted;
            freezeServer(accepted);
        }
    }

    /**
     * System.loadLibrary maps the name to the platform's lib-prefixed shared object. On
     * UnsatisfiedLinkError it logs the device ABIs to show which native build is needed, then
     * rethrows with libraryLoaded still false.
     */
    public void loadNativeLibrary() {
        if (!libraryLoaded) {
            try {
                System.loadLibrary("vncserver");
                libraryLoaded = true;
            } catch (UnsatisfiedLinkError e) {
                logger.severe(
                        "Failed to load vncserver native library, check that the correct shared library for the OS ABI is provided in the APK.");
                logger.severe("SUPPORTED_ABIS: " + Arrays.toString(getAbis()));
                throw e;
            }
        }
    }

    /**
     * Reads Build.SUPPORTED_ABIS by reflection, so the class still links on SDKs without that
     * field; a missing or inaccessible field yields an empty array.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static String[] getSupportedAbis() {
        try {
            return (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
        } catch (NoSuchFieldException e) {
            return new String[0];
        } catch (IllegalAccessException e) {
            return new String[0];
        }
    }

    public static String[] getLegacyAbis() {
        return new String[]{Build.CPU_ABI, Build.CPU_ABI2};
    }

    /**
     * Uses the reflective list from SDK 21 on, and the two legacy CPU_ABI fields before that.
     */
    public static String[] getAbis() {
        return Build.VERSION.SDK_INT >= 21 ? getSupportedAbis() : getLegacyAbis();
    }

    /**
     * Unlike getClientVersion it checks no handle and passes native exceptions through unchanged.
     */
    public synchronized ProtocolVersion getServerVersion() throws CodedException {
        return new ProtocolVersion(ae(), af());
    }

    /**
     * Any CodedException from the version queries is replaced by code 2, the same code thrown when
     * no handle is live, and the original is dropped.
     */
    public synchronized ProtocolVersion getClientVersion() throws CodedException {
        try {
            return new ProtocolVersion(ag(), ah());
        } catch (CodedException e) {
            throw new CodedException(2);
        }
    }

    public synchronized ByteBuffer getFrameBufferAsByteBuffer() {
        ByteBuffer result = null;
        if (this.handle == 0) {
            logger.warning("getFrameBufferAsByteBuffer called with no live handle");
        } else {
            result = ad();
        }
        return result;
    }

    public synchronized Object getDisplayInfo() {
        return this.delegate.getRemoteInputHandler();
    }

    public synchronized int addExternalEncoder(NativeDisplay display) {
        try {
            if (this.handle == 0) {
                logger.warning("addExternalEncoder called with no live handle");
                throw new CodedException(2);
            }
            return b(display);
        } catch (Throwable thrown) {
            // Lets the checked CodedException thrown above escape, even though the method
            // declares no throws clause.
            throw rethrow(thrown);
        }
    }

    // Rethrows any exception, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Code 2 marks a missing handle here and in the other throwing checks, except handleConnection
     * and setFrameBuffer, which use 102.
     */
    public synchronized void setDeviceRotation(int rotation) throws CodedException {
        if (this.handle == 0) {
            logger.warning("setDeviceRotation called with no live handle");
            throw new CodedException(2);
        }
        q(rotation);
    }

    public synchronized void sendFrameBufferBlocking(Rect lockedRect, Object request) {
        this.delegate.onFramebufferBlocked(lockedRect, (FramebufferBlockingNotification) request);
    }

    /**
     * Runs only while no handle is live, so a second call with a live handle changes nothing,
     * including the device strings and options. It resets every flag except stopRequested,
     * clears queued rectangles and buffers, and primes four 15826-byte heap buffers for output.
     * Each recycle bumps the count, so changeCount ends at 4 before the handle is created.
     */
    public synchronized void initialize(String buildName, String manufacturer, String model, String nativeLibraryDir, String options) {
        if (this.handle == 0) {
            this.state = ConnectionState.NotYetConnected;
            this.changeCount = 0;
            this.inputBlocked = false;
            this.lastInputBlocked = false;
            this.serverRunning = false;
            this.keyAccepted = false;
            this.blocked = false;
            this.mlNotifyPending = false;
            this.suspended = false;
            this.screenUpdatesDisabled = false;
            this.reconnectRequested = false;
            this.rotationLocked = false;
            this.blanked = false;
            this.paused = false;

            this.dirtyRects.clear();
            this.outputBuffers.clear();
            this.inputBuffers.clear();

            for (int i = 0; i < 4; i++) {
                recycleOutputBuffer(ByteBuffer.allocate(15826));
            }

            this.handle = a(buildName, manufacturer, model, nativeLibraryDir, VncDisplayConfiguration.class, ClientDisplayConfiguration.class, ServerEventConfiguration.class, ClientEventConfiguration.class, VncAudioBlockingNotification.class, FramebufferBlockingNotification.class, DeviceStatus.class, ControlUpdate.class, options);
        }
    }

    /**
     * Calls the native setter with no handle check, unlike most setters in this class.
     */
    public synchronized void configureServer(String appName, String appVersion, String platformName, String platformVersion, String sdkName, String serverName) {
        b(appName, appVersion, platformName, platformVersion, sdkName, serverName);
    }

    /**
     * Flushes the delegate's encoder, marks the session blocked and wakes runLoop. It then waits
     * until the state leaves Connected, blocked is cleared by disconnect, resetServer or
     * releaseExclusive, or setStopRequested wakes it with the stop flag set. If the session is not
     * connected it returns right after setting blocked.
     */
    public synchronized void awaitReady() {
        this.delegate.flushEncoder();
        this.blocked = true;
        this.changeCount++;
        notifyAll();
        while (this.state == ConnectionState.Connected && this.blocked && !this.stopRequested) {
            waitForChange();
        }
    }

    /**
     * Pump loop used by handleConnection. It is not synchronized itself but calls notifyAll and
     * wait, so it must run while the caller holds this object's monitor. Each wait releases the
     * monitor so other threads can queue buffers and change flags. A CodedException from
     * processCore ends the loop.
     */
    public final void runLoop() throws CodedException {
        // Runs while connected, and after a disconnect keeps going while queued input buffers are
        // still being fed. A zero handle stops it at once.
        while ((this.state == ConnectionState.Connected || !this.inputBuffers.isEmpty()) && this.handle != 0) {
            // With both arguments false this is true unless J() is true or the session is
            // suspended, so dirty rectangles and input-block changes wait out those two cases.
            if (isIdle(false, false)) {
                flushDirtyRects();
                if (this.inputBlocked != this.lastInputBlocked) {
                    j(this.inputBlocked);
                    this.lastInputBlocked = this.inputBlocked;
                }
                if (!this.inputBlocked) {
                    notifyAll();
                }
            }
            // Each pass consumes one pending change and never takes the count below zero here.
            if (this.changeCount > 0) {
                this.changeCount--;
            }
            // The value returned by processCore, which comes from O(), is this pass's wait budget
            // in milliseconds, measured from the time read after input and output are processed.
            int millis = processCore();
            // Whatever Z() returns is added, so a positive value makes the next pass start without
            // sleeping.
            this.changeCount += Z();
            processInput();
            processOutput();

            long now = SystemClock.uptimeMillis();
            // Sleeps only when nothing is pending. Example: processCore returned 50 and 10 ms have
            // passed since now, so remaining is 40 and the loop waits up to 40 ms. A setter that
            // raises changeCount and calls notifyAll ends the wait early and the loop exits. If
            // the 40 ms run out with no change, the next check finds remaining at or below zero
            // and bumps the count to start a new pass.
            while (this.changeCount <= 0) {
                // Ships a partly filled front buffer before sleeping, so output does not wait for
                // a buffer to fill.
                drainOutput();
                // Once the state leaves Connected, a pass that made no progress ends the run loop,
                // even if input buffers remain that the core no longer takes.
                if (this.state != ConnectionState.Connected) {
                    return;
                }
                // Zeroing here means the exit test after the wait reacts only to changes made
                // while waiting.
                this.changeCount = 0;
                notifyAll();
                long remaining = (((long) millis) + now) - SystemClock.uptimeMillis();
                if (remaining > 0) {
                    waitMillis((int) remaining);
                } else {
                    // The deadline has passed, so this forces another pass instead of calling wait
                    // with zero, which would wait with no timeout.
                    this.changeCount++;
                }
            }
        }
    }

    /**
     * Input is blocked while any of rotation lock, pause, blank or read-only holds. Example:
     * setPaused(true) with the others false makes inputBlocked true, and runLoop passes true to j
     * on its next idle pass. Only a change raises changeCount.
     */
    public final synchronized void updateInputBlocked() {
        boolean shouldBlock = this.rotationLocked || isPaused() || this.blanked || this.readOnly;
        if (shouldBlock != this.inputBlocked) {
            this.inputBlocked = shouldBlock;
            this.changeCount++;
            notifyAll();

        }
    }

    /**
     * Ends the waits in awaitReady and waitForIdle, and lets runLoop stop once the input queue is
     * empty or a pass makes no progress.
     */
    public synchronized void disconnect() {
        this.state = ConnectionState.Disconnected;
        this.blocked = false;
        this.changeCount++;
        notifyAll();
    }

    /**
     * Holds the monitor while runLoop runs; runLoop's waits release it. The finally block ships
     * the front output buffer, wakes waiters and calls P() if a handle remains, and it does so
     * even on an exception. The extra processCore steps after it run only when runLoop returned
     * normally.
     */
    public synchronized void handleConnection() throws CodedException {
        if (this.handle == 0) {
            logger.warning("handleConnection called with no live handle");
            throw new CodedException(102);
        }
        try {
            runLoop();
        } finally {
            drainOutput();
            notifyAll();
            if (this.handle != 0) {
                P();
            }
        }
        // stopServer may have zeroed the handle while runLoop was waiting, since waits release the
        // monitor.
        if (this.handle == 0) {
            logger.warning("Aborting cleanup as server handle is null");
            return;
        }
        // Q() and R() give counts of extra core steps, followed by one final step. A failing step
        // throws CodedException and ends the cleanup.
        int i = Q();
        while (i > 0) {
            processCore();
            i--;
        }
        i = R();
        while (i > 0) {
            processCore();
            i--;
        }
        // Example: Q() returns 2 and R() returns 1, so processCore runs twice, then once, then
        // once more, four steps in all.
        processCore();
    }

    /**
     * A nonzero status from S() marks the session Disconnected, wakes waiters so they see the new
     * state, and is thrown as the exception code. Only a zero status returns O(), which runLoop
     * uses as its wait in milliseconds.
     */
    public final synchronized int processCore() throws CodedException {
        int status = S();
        if (status != 0) {
            this.state = ConnectionState.Disconnected;
            notifyAll();
            throw new CodedException(status, "Failed in processing core");
        }
        return O();
    }

    /**
     * Must be called before handleConnection does useful work, since runLoop runs only while
     * connected or while input is queued.
     */
    public synchronized void markConnected() {
        this.state = ConnectionState.Connected;
    }

    public synchronized boolean isPaused() {
        return this.paused;
    }

    public synchronized void setPaused(boolean paused) {
        this.paused = paused;
        updateInputBlocked();
    }

    public synchronized void setRotationLocked(boolean locked) {
        this.rotationLocked = locked;
        updateInputBlocked();
    }

    public synchronized void setBlanked(boolean blanked) {
        this.blanked = blanked;
        updateInputBlocked();
    }

    public synchronized void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
        updateInputBlocked();
    }

    public synchronized void setSecure(boolean secure) {
        this.secure = secure;
    }

    /**
     * Ignored unless connected. Suspending only sets the flag, which makes isIdle false; resuming
     * also raises the count and wakes runLoop and waiters.
     */
    public synchronized void setSuspended(boolean suspended) {
        if (this.state == ConnectionState.Connected) {
            this.suspended = suspended;

            if (!suspended) {
                this.changeCount++;
                notifyAll();
            }
        }
    }

    /**
     * serverRunning lets resetServer call into the core; the delegate is told while the monitor is
     * held.
     */
    public synchronized void startServer() {
        this.serverRunning = true;
        this.delegate.onServerRunning();
    }

    /**
     * Y() is called once per live handle; a second call finds zero and does nothing. Afterwards
     * initialize may create a new handle.
     */
    public synchronized void stopServer() {
        if (this.handle != 0) {
            this.serverRunning = false;
            Y();
            this.handle = 0;
        }
    }

    public synchronized void verifyLive() throws CodedException {
        if (this.handle == 0) {
            logger.warning("no live handle");
            throw new CodedException(2);
        }
        ab();
    }

    /**
     * Example: after requestReconnect this passes true to resetServer, which calls i(true) if the
     * server is running.
     */
    public synchronized void resetIfRequested() {
        resetServer(this.reconnectRequested);
    }

    public synchronized boolean isFeatureSupported(int feature) {
        return this.delegate.checkRemoteFeature(feature);
    }

    public synchronized void setBufferListener(BufferListener listener) {
        this.bufferListener = listener;
    }

    /**
     * Clears the field only if the given listener is the current one, so a stale listener cannot
     * remove its replacement.
     */
    public synchronized void removeBufferListener(BufferListener listener) {
        if (this.bufferListener == listener) {
            this.bufferListener = null;
        }
    }

    /**
     * The buffer is fed from its position to its limit and must be array-backed. It stays queued
     * until onInputBuffer hands it back; raising the count wakes runLoop to feed it.
     */
    public synchronized void queueInputBuffer(ByteBuffer inputBuffer) {
        this.inputBuffers.add(inputBuffer);
        this.changeCount++;
        notifyAll();
    }

    /**
     * Clearing resets position and limit, so processOutput fills from index 0 up to capacity. The
     * Buffer cast binds the call to Buffer.clear() rather than the covariant ByteBuffer override
     * that newer runtimes add. initialize also uses this method to seed the pool.
     */
    public synchronized void recycleOutputBuffer(ByteBuffer outputBuffer) {
        ((Buffer) outputBuffer).clear();
        this.outputBuffers.add(outputBuffer);
        this.changeCount++;
        notifyAll();
    }

    /**
     * Hands off the front output buffer once it holds any data; an empty front buffer stays
     * queued. Every caller in this class holds the monitor.
     */
    public final void drainOutput() {
        ByteBuffer buffer;
        buffer = this.outputBuffers.peekFirst();

        if ((buffer != null) && (buffer.position() != 0)) {
            // The limit marks the filled length and the position is left equal to it, so
            // remaining() is zero and the listener must read bytes 0 to limit. With no listener
            // set, the buffer still leaves the queue and is not returned to the pool.
            this.outputBuffers.removeFirst();
            ((Buffer) buffer).limit(buffer.position());

            BufferListener listener = this.bufferListener;

            if (listener != null) {
                listener.onOutputBuffer(buffer);
            }
        }
    }

    /**
     * Must be called with the monitor held because of notifyAll. b(...) receives array() indices
     * equal to buffer positions, so the front buffer needs a zero array offset.
     */
    public final void processOutput() {
        ByteBuffer outputBuffer = this.outputBuffers.peekFirst();

        if (outputBuffer == null) {
            // No output buffer available to write data to - wait for app
            return;
        }

        /*
         * Read all available data into the front buffer then return it
         * for processing if it is full.
         */
        int startPosition = outputBuffer.position();
        int endPosition = outputBuffer.capacity();
        int destPosition = startPosition;

        while (true) {
            /*
             * Read as much as is available in the core into the buffer up to
             * the capacity of the buffer.
             */
            int copied = b(outputBuffer.array(), destPosition, endPosition - destPosition);
            // A zero or negative count ends the loop; otherwise it ends once the buffer is full.
            destPosition += copied;

            if ((copied <= 0) || (destPosition >= endPosition)) {
                // Core has no more data or destination buffer is full

                break;
            }
        }

        // Example: a 15826-byte buffer at position 0 gets 10000 and then 5826 bytes. destPosition
        // reaches capacity, the position is set to 15826, and drainOutput ships the buffer at
        // once. If it gets 3000 and then 0 instead, it stays at the front at position 3000 until
        // it fills further or the idle drain in runLoop ships it.
        if (destPosition != startPosition) {
            ((Buffer) outputBuffer).position(destPosition);

            if (destPosition == endPosition) {
                drainOutput();
            }

            // Any progress counts as a change, so runLoop makes another pass before sleeping.
            this.changeCount++;
        }

        notifyAll();
    }

    /**
     * Has the same monitor precondition as processOutput. Only the front buffer is fed on each
     * pass, until a(...) takes nothing or the buffer is used up.
     */
    public final void processInput() {
        ByteBuffer inputBuffer = this.inputBuffers.peekFirst();

        if (inputBuffer == null) {
            // No input buffer available to acquire data from - wait for app
            return;
        }

        /*
         * Feed all available data to the core from the front buffer then
         * return it for recycling if it has been exhausted.
         */
        int startPosition = inputBuffer.position();
        int endPosition = inputBuffer.limit();
        int sourcePosition = startPosition;

        while (true) {

            int fed = a(inputBuffer.array(), sourcePosition, endPosition - sourcePosition);
            sourcePosition += fed;

            if ((fed <= 0) || (sourcePosition >= endPosition)) {
                // Core is full or source buffer is empty

                break;
            }
        }

        if (sourcePosition != startPosition) {
            this.changeCount++;
        }

        // Example: limit 100, position 0; a(...) takes 60 and then 0, so the position becomes 60
        // and the buffer stays. On the next pass it takes 40 and reaches the limit, so the buffer
        // is removed and handed back with its position still 60, the value it had when that pass
        // began.
        if (sourcePosition == endPosition) {
            this.inputBuffers.removeFirst();

            BufferListener listener = this.bufferListener;

            if (listener != null) {
                listener.onInputBuffer(inputBuffer);
            }
        } else {
            ((Buffer) inputBuffer).position(sourcePosition);
        }

        notifyAll();
    }

    /**
     * Both feature checks need a live handle and throw code 2 without one.
     */
    public synchronized boolean localFeatureCheck(int[] features) throws CodedException {
        if (this.handle == 0) {
            logger.warning("localFeatureCheck called with no live handle");
            throw new CodedException(2);
        }
        return e(features);
    }

    public synchronized int addRemoteFeatureCheck(int[] features) throws CodedException {
        if (this.handle == 0) {
            logger.warning("addRemoteFeatureCheck called with no live handle");
            throw new CodedException(2);
        }
        return d(features);
    }

    public synchronized int registerExtension(String extensionName) {
        if (this.handle == 0) {
            logger.warning("registerExtension called with no live handle");
            return 0;
        }
        return i(extensionName);
    }

    /**
     * Acts only while connected. It clears mlNotifyPending so isIdle no longer counts that flag,
     * passes the new mode to e(...), and sets keyAccepted, which calls freezeServer(true) only if
     * keyAccepted was false before.
     */
    public synchronized void displayModeUpdated(int scaledWidth, int scaledHeight, int scaledOriginX, int scaledOriginY) {
        if (this.handle == 0) {
            logger.warning("displayModeUpdated called with no live handle");
        } else if (this.state == ConnectionState.Connected) {
            this.mlNotifyPending = false;
            e(scaledWidth, scaledHeight, scaledOriginX, scaledOriginY);
            setKeyAccepted(true);
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * The pause check comes first, so a paused session drops updates without the missing-handle
     * warning. Updates are also dropped while not connected or while screen updates are disabled;
     * nothing keeps them for later.
     */
    public synchronized void screenUpdated(int frameX, int frameY, int frameWidth, int frameHeight) {
        if (isPaused()) {
            return;
        }
        if (this.handle == 0) {
            logger.warning("screenUpdated called with no live handle");
        } else if (this.state == ConnectionState.Connected && !this.screenUpdatesDisabled) {
            d(frameX, frameY, frameWidth, frameHeight);
        }
    }

    /**
     * Converts edge coordinates to origin and size: Rect(10, 20, 110, 70) is sent as c(10, 20,
     * 100, 50). It has no handle check of its own; runLoop calls it only while the handle is
     * nonzero.
     */
    public final synchronized void flushDirtyRects() {
        for (Rect dirtyRect : this.dirtyRects) {
            c(dirtyRect.left, dirtyRect.top, dirtyRect.right - dirtyRect.left,
                    dirtyRect.bottom - dirtyRect.top);
        }
        this.dirtyRects.clear();
    }

    /**
     * A missing handle throws 102, the same code as handleConnection. The five-int call runs
     * before the shared-memory descriptor call.
     */
    public synchronized void setFrameBuffer(int width, int height, int bytesPerPixel, int format, int stride,
                                            int mappedSize, FileDescriptor sharedMemoryDescriptor) throws CodedException {
        if (this.handle == 0) {
            logger.warning("frameBufferSet called with no live handle");
            throw new CodedException(102);
        }
        a(width, height, bytesPerPixel, format, stride);
        a(sharedMemoryDescriptor, mappedSize);
    }

    public synchronized void handlePointerScaling(int scaleFlag, int viewPixelWidth, int viewPixelHeight) {
        if (this.handle == 0) {
            logger.warning("handlePointerScaling called with no live handle");
        } else if (this.state == ConnectionState.Connected) {
            b(scaleFlag, viewPixelWidth, viewPixelHeight);
        }
    }

    /**
     * Unlike its neighbours it is not synchronized, so the delegate call can run while another
     * thread holds the monitor.
     */
    public void setOutputFile(String address) {
        this.delegate.postListening(address);
    }

    public synchronized void setTransportKey(byte[] segment) {
        this.delegate.reportExpired(segment);
    }

    public synchronized void requestScaling(int changedWidth, int changedHeight, boolean resChanged) {
        this.delegate.requestScaling(changedWidth, changedHeight, resChanged);
    }

    public synchronized void enableFeature(int featureCode, boolean flag) throws CodedException {
        if (this.handle == 0) {
            logger.warning("enableFeature called with no live handle");
            throw new CodedException(2);
        }
        c(featureCode, flag);
    }

    public synchronized void setDisplayName(String displayName) {
        this.delegate.postConnected(displayName);
    }

    public synchronized void setRegion(int desktopTilePixelWidth, int desktopTilePixelHeight) {
        this.delegate.onDesktopSizeSent(desktopTilePixelWidth, desktopTilePixelHeight);
    }

    /**
     * With a null rectangle it still checks the handle and may throw, but makes no native call.
     */
    public synchronized void getCurrentFrameBufferSize(Rect outputRectangle) throws CodedException {
        if (this.handle == 0) {
            logger.warning("getCurrentFrameBufferSize called with no live handle");
            throw new CodedException(2);
        }
        if (outputRectangle != null) {
            c(outputRectangle);
        }
    }

    /**
     * Queues the whole current frame buffer area as one dirty rectangle, so the next idle pass of
     * runLoop sends it through flushDirtyRects.
     */
    public synchronized void queueFrameBufferSize() throws CodedException {
        Rect rectangle = new Rect();

        getCurrentFrameBufferSize(rectangle);
        addDirtyRect(rectangle);
    }

    public synchronized void addDirtyRect(Rect inputRect) {
        this.dirtyRects.add(inputRect);
        this.changeCount++;
        notifyAll();
    }

    /**
     * Passes the slice bounds as given; raising the count wakes runLoop for another pass.
     */
    public synchronized void queueExtensionMessage(int extensionCode, byte[] bytes, int sliceStart, int length) throws CodedException {
        if (this.handle == 0) {
            logger.warning("queueExtensionMessage called with no live handle");
            throw new CodedException(2);
        }
        b(extensionCode, bytes, sliceStart, length);
        this.changeCount++;
        notifyAll();
    }

    public synchronized void requestSendMlDeviceStatus() {
        if (this.handle == 0) {
            logger.warning("requestSendMlDeviceStatus called with no live handle");
        } else {
            ac();
            this.changeCount++;
            notifyAll();
        }
    }

    public synchronized void sendMlRequest(Object requestObj) {
        this.delegate.onClientEventConfig((ClientEventConfiguration) requestObj);
    }

    public synchronized void getMlEventMapping(int[] mapping, int[] xAxisMax, int[] xAxisHandledBy, int[] yAxisMax, int[] yAxisHandledBy) {
        if (this.handle == 0) {
            logger.warning("getMlEventMapping called with no live handle");
        } else {
            c(mapping, xAxisMax, xAxisHandledBy, yAxisMax, yAxisHandledBy);
        }
    }

    /**
     * A null configuration sends the clear flag with every field zero.
     */
    public synchronized void sendMlServerDisplayConfiguration(VncDisplayConfiguration configObj) {
        if (this.handle == 0) {
            logger.warning("sendMlServerDisplayConfiguration called with no live handle");
        } else {
            if (configObj == null) {
                a(true, 0, 0, 0, 0, 0, 0);
            } else {
                a(false, configObj.getServerMajorVersion(),
                        configObj.getServerMinorVersion(), configObj.getFramebufferConfiguration(),
                        configObj.getRelativePixelWidth(), configObj.getRelativePixelHeight(),
                        configObj.getPixelFormatSupport());
            }
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * A null configuration sends the clear flag with null strings and zero masks.
     */
    public synchronized void sendMlServerEventConfiguration(ServerEventConfiguration configObj) {
        if (this.handle == 0) {
            logger.warning("sendMlServerEventConfiguration called with no live handle");
        } else {
            if (configObj == null) {
                a(true, null, null, null, null, 0, 0, 0, 0, 0);
            } else {
                a(false, configObj.getKeyboardLanguage(), configObj.getKeyboardCountry(),
                        configObj.getUiLanguage(), configObj.getUiCountry(),
                        configObj.getKnobKeys(), configObj.getDeviceKeys(),
                        configObj.getMultimediaKeys(), configObj.getDeviceTriggers(),
                        configObj.getEventFlags());
            }
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * The lookup uses the map's own lock, not the monitor, so this can run while another thread
     * holds the monitor, for example performCheck during its native request. The id must come from
     * performCheck.
     */
    public void notifyCallback(long requestId) {
        CompletionCallback callback = getCallback(requestId);

        callback.onComplete();
    }

    /**
     * Maps codes 100 to 104 onto failure reasons; for example 101 gives SERVER_UNREACHABLE. Any
     * other code throws RuntimeException before the callback is reached.
     */
    public void reportOlcFailure(long requestId, int errorCode) {
        CompletionCallback callback = getCallback(requestId);
        OlcFailureReason reason;

        switch (errorCode) {
            case 100:
                reason = OlcFailureReason.LICENSE_REVOKED;
                break;
            case 101:
                reason = OlcFailureReason.SERVER_UNREACHABLE;
                break;
            case 102:
                reason = OlcFailureReason.SERVER_ERROR;
                break;
            case 103:
                reason = OlcFailureReason.INVALID_REQUEST;
                break;
            case 104:
                reason = OlcFailureReason.INTERRUPTED;
                break;
            default:
                throw new RuntimeException("Unknown OLC failure reason " + errorCode);
        }
        callback.onFailure(reason);
    }

    private CompletionCallback getCallback(long requestId) {
        synchronized (this.pendingCallbacks) {
            return this.pendingCallbacks.get(requestId);
        }
    }

    /**
     * Returns on disconnect, loss of the handle or timeout. Example: with a timeout of 500 and a
     * notifyAll after 200 ms, remaining becomes 300 and it waits again for at most 300 ms. A
     * timeout of zero or less returns at once, so wait(0), which has no bound, is never reached.
     */
    public synchronized void waitWhileConnected(long timeoutMillis) {
        long now = SystemClock.uptimeMillis();
        long deadline = timeoutMillis + now;
        while (true) {
            long remaining = deadline - now;
            if (this.handle == 0 || this.state != ConnectionState.Connected || remaining <= 0) {
                return;
            }
            waitMillis((int) remaining);
            now = SystemClock.uptimeMillis();
        }
    }

    /**
     * Returns at once when not connected. With mayPerformClientIO true, idle also needs K() to be
     * false; with ignoreDisplayBacklog true, it also needs M() to be true. Either requirement
     * applies only when no earlier clause in isIdle has decided the result.
     */
    public synchronized void waitForIdle(boolean mayPerformClientIO, boolean ignoreDisplayBacklog) {
        if (this.handle == 0) {
            logger.warning("waitForIdle called with no live handle");
        } else {
            while (this.state == ConnectionState.Connected && !isIdle(mayPerformClientIO, ignoreDisplayBacklog)) {
                waitForChange();
            }
        }
    }

    /**
     * Untimed wait on the monitor. The caller must hold it and loop on its own condition, since
     * interrupts are swallowed and notifyAll wakes every waiter.
     */
    public final void waitForChange() {
        try {
            wait();
        } catch (InterruptedException e) {
            // Ignore
        }
    }

    public synchronized void sendMlStatus(Object inputObj) {
        this.delegate.notifyControlUpdate((ControlUpdate) inputObj);
    }

    /**
     * Ids start at 1000 and rise by one per call. The callback is registered before the native
     * request, so a result reported while the request is in flight finds it. A CodedException is
     * logged and rethrown with the callback still registered.
     */
    public synchronized void performCheck(Environment env, OlcTrigger checkMode, CompletionCallback callback) throws CodedException {
        long requestId = this.requestIds.getAndIncrement();

        synchronized (this.pendingCallbacks) {
            this.pendingCallbacks.put(requestId, callback);
        }
        try {
            a(requestId, env.production, checkMode.mode);
        } catch (CodedException e) {
            logger.log(Level.SEVERE, "Got exception from PerformCheck", e);
            throw e;
        }
    }

    public synchronized void setSpeedLimit(int speedLimit) {
        if (this.handle == 0) {
            logger.warning("sprl called with no live handle");
        } else {
            j(speedLimit);
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * Calls the native setter with no handle check.
     */
    public synchronized void setCapabilityFlag(boolean include, int rsrvCapFlag) {
        b(include, rsrvCapFlag);
    }

    public synchronized void setCapability(int capMessage, int capValue) {
        if (this.handle == 0) {
            logger.warning("setCapability called with no live handle");
        } else {
            g(capMessage, capValue);
        }
    }

    public synchronized void setCapabilityCritical(int capMessage, boolean critical) {
        if (this.handle == 0) {
            logger.warning("setCapabilityCritical called with no live handle");
        } else {
            d(capMessage, critical);
        }
    }

    public synchronized void addDescriptionFeature(int temp_key, byte[] value) throws CodedException {
        if (this.handle == 0) {
            logger.warning("addDescriptionFeature called with no live handle");
            throw new CodedException(2);
        }
        b(temp_key, value);
    }

    public synchronized byte[] addDescription(String customString) throws CodedException {
        if (this.handle == 0) {
            logger.warning("addDescription called with no live handle");
            throw new CodedException(2);
        }
        return j(customString);
    }

    public synchronized byte[] generateKey(int keyBits) {
        return k(keyBits);
    }

    public synchronized void provideDescriptionFeature(int index) throws CodedException {
        if (this.handle == 0) {
            logger.warning("provideDescriptionFeature called with no live handle");
            throw new CodedException(2);
        }
        m(index);
    }

    public synchronized void setEnabledFeatures(int[] encodings) {
        this.delegate.onSetEncodings(encodings);
    }

    /**
     * Returns the request id through o(...), then sets blocked, so isIdle reports idle and
     * awaitReady keeps waiting until releaseExclusive, disconnect or a reset clears it.
     * keyAccepted is set to true, which freezes only if it was false before.
     */
    public synchronized void frameBufferBlockingRequestHandled(FramebufferBlockingNotification notification) {
        if (this.handle == 0) {
            logger.warning("mlFrameBufferBlockingRequestHandled called with no live handle");
        } else {
            o(notification.getRequestId());
            this.blocked = true;
            setKeyAccepted(true);
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * With no handle it only logs and does not throw, despite the throws clause.
     */
    public synchronized void triggerFrameBufferBlocking(FramebufferBlockingNotification notification)
            throws CodedException {
        if (this.handle == 0) {
            logger.warning("mlTriggerFrameBufferBlockingNotification called with no live handle");
        } else {
            f(notification.getApplicationId(), notification.getBlockingReason());
        }
    }

    public synchronized void setSessionKey(byte[] sessionKey) {
        if (this.handle == 0) {
            logger.warning("sk called with no live handle");
        } else {
            e(sessionKey);
        }
    }

    public synchronized void acceptRemoteKey(boolean accepted) {
        if (this.handle == 0) {
            logger.warning("acceptRemoteKey called with no live handle");
            return;
        }
        k(accepted);
        this.changeCount++;
        notifyAll();
    }

    public synchronized int getMajorRfbVersion() throws CodedException {
        if (this.handle == 0) {
            logger.warning("getMajorRfbVersion called with no live handle");
            throw new CodedException(2);
        }
        return W();
    }

    public synchronized void sendMlDeviceStatusPair(Object status, Object supportedStatus) {
        this.delegate.onDeviceStatusRequest((DeviceStatus) status, (DeviceStatus) supportedStatus);
    }

    public synchronized void sendMlDeviceStatus(DeviceStatus deviceStatusObj) {
        if (this.handle == 0) {
            logger.warning("sendMlDeviceStatus called with no live handle");
        } else {
            n(deviceStatusObj.getFeatures());
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * Flattens each entry into six ints in a fixed order: application unique id, application
     * category trust level, content category trust level, application category, content category
     * and rules followed. The Rect is passed through as is, and an empty list is still sent.
     */
    public synchronized void setMlContextInformation(List<Pair<Rect, VncContextInformation>> contextInfos) {
        if (this.handle == 0) {
            logger.warning("setMlContextInformation called with no live handle");
            return;
        }
        List<Pair<Rect, int[]>> internalContextInformation = new ArrayList<>(contextInfos.size());

        for (Pair<Rect, VncContextInformation> entry : contextInfos) {
            internalContextInformation.add(new Pair<>(entry.first, new int[]{entry.second.getApplicationUniqueId(), entry.second.getApplicationCategoryTrustLevel(), entry.second.getContentCategoryTrustLevel(), entry.second.getApplicationCategory(), entry.second.getContentCategory(), entry.second.getContentRulesFollowed()}));
        }
        b(internalContextInformation);
        this.changeCount++;
        notifyAll();
    }

    public synchronized void setDeviceName(String deviceName) {
        if (this.handle == 0) {
            logger.warning("sdn called with no live handle");
        } else {
            h(deviceName);
            this.changeCount++;
            notifyAll();
        }
    }

    public synchronized void sendMlEventMappingRequestReply(int requestId) {
        if (this.handle == 0) {
            logger.warning("sendMlEventMappingRequestReply called with no live handle");
        } else {
            p(requestId);
            this.changeCount++;
            notifyAll();
        }
    }

    public synchronized void provideAuth(String user, String password) {
        if (this.handle == 0) {
            logger.warning("provideAuth called with no live handle");
        } else {
            b(user, password);
            this.changeCount++;
            notifyAll();
        }
    }

    public synchronized void setWaitFlags(boolean asyncMode, boolean interactionMode) {
        this.delegate.onClientSettings(asyncMode, interactionMode);
    }

    public synchronized void setOption(String optionString, boolean optionFlag) {
        this.delegate.setExtensionEnabled(optionString, optionFlag);
    }

    public synchronized void setOptionBytes(String option, byte[] data) {
        this.delegate.onExtensionMessage(option, data);
    }

    /**
     * Casts both untyped arguments; arguments of other types throw ClassCastException before the
     * delegate is called.
     */
    public synchronized void applyEventMapping(Object clientDisplayConfig, Object serverEventConfig) {
        this.delegate.onClientDisplayConfig((ClientDisplayConfiguration) clientDisplayConfig, (ServerEventConfiguration) serverEventConfig);
    }

    public synchronized void setCompressionLevel(int sourceType, int keyCode) {
        this.delegate.onEventMappingRequest(sourceType, keyCode);
    }

    public synchronized void setHostName(String message) {
        this.delegate.reportMessage(message);
    }

    public synchronized void setSecurityType(String value) {
        this.delegate.sendSamsungRequest(value);
    }

    /**
     * initialize does not reset this. The notifyAll lets a thread in awaitReady see the change
     * without waiting for another event.
     */
    public synchronized void setStopRequested(boolean stopRequested) {
        this.stopRequested = stopRequested;
        notifyAll();
    }

    public synchronized void acceptAuth(boolean accepted) {
        if (this.handle == 0) {
            logger.warning("acceptAuth called with no live handle");
        } else {
            l(accepted);
            this.changeCount++;
            notifyAll();
        }
    }

    public synchronized void setMlEventMapping(int[] newEventMapping, int[] xAxisMax, int[] xAxisHandledBy, int[] yAxisMax, int[] yAxisHandledBy) {
        if (this.handle == 0) {
            logger.warning("setMlEventMapping called with no live handle");
        } else {
            d(newEventMapping, xAxisMax, xAxisHandledBy, yAxisMax, yAxisHandledBy);
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * Uses tryLock with a monitor wait instead of lock(). Blocking in lock() while holding the
     * monitor would keep the synchronized releaseExclusive from ever unlocking. Once the lock is
     * held it waits for idle in the same form runLoop uses, so while connected it waits out J()
     * and suspension.
     */
    public synchronized void acquireExclusive() {
        while (!this.lock.tryLock()) {
            waitForChange();
        }
        waitForIdle(false, false);
    }

    /**
     * Must run on the thread that acquired the lock, since ReentrantLock.unlock throws
     * IllegalMonitorStateException otherwise. While connected it turns keyAccepted off, which
     * calls freezeServer(false) if it was on. It clears blocked to end awaitReady and wakes
     * threads waiting in acquireExclusive.
     */
    public synchronized void releaseExclusive() {
        if (this.state == ConnectionState.Connected) {
            setKeyAccepted(false);
        }
        this.blocked = false;
        this.lock.unlock();

        this.changeCount++;
        notifyAll();
    }

    public synchronized void setClipboardData(byte[] incomingData) {
        this.delegate.onClipboardReceived(incomingData);
    }

    public synchronized void sendClipboard(byte[] newClipboardData) {
        if (this.handle == 0) {
            logger.warning("sendClipboard called with no live handle");
        } else {
            f(newClipboardData);
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * Wakes all monitor waiters after the delegate returns but does not raise changeCount; waiters
     * only recheck their conditions.
     */
    public synchronized void setCredentialBundle(byte[] clientCert, byte[] clientKey) {
        this.delegate.onKeyExchange(clientCert, clientKey);
        notifyAll();
    }

    public synchronized void setAuthKeys(byte[] username, byte[] password) {
        this.delegate.onCredentialsReceived(username, password);
    }

    public synchronized void sendMlCommand(Object command) {
        this.delegate.onAudioBlocked((VncAudioBlockingNotification) command);
    }

    public synchronized void setIntArrayOption(int[] option, boolean verbose) {
        this.delegate.reportUnsupportedFeatures(option, verbose);
    }

    /**
     * Reached directly or through setKeyAccepted; with no handle it only logs.
     */
    public synchronized void freezeServer(boolean freeze) {
        if (this.handle == 0) {
            logger.warning("freezeServer called with no live handle");
        } else {
            m(freeze);
            this.changeCount++;
            notifyAll();
        }
    }

    /**
     * Makes isIdle true, so callers of waitForIdle can proceed, until displayModeUpdated clears
     * the flag.
     */
    public synchronized void setMlNotifyPending() {
        this.mlNotifyPending = true;
        this.changeCount++;
        notifyAll();
    }

    /**
     * resetServer or initialize turn this off again.
     */
    public synchronized void disableScreenUpdates() {
        this.screenUpdatesDisabled = true;
        this.changeCount++;
        notifyAll();
    }

    public synchronized void sendDisplayConfig(Object displayConfig) {
        this.delegate.onConnectionReceived((VncDisplayConfiguration) displayConfig);
    }

    /**
     * Returns null when no handle is live, so callers must check for null.
     */
    public synchronized byte[] getServerSignature() {
        byte[] output = null;
        if (this.handle == 0) {
            logger.warning("getServerSignature called with no live handle");
        } else {
            output = aa();
        }
        return output;
    }

    public synchronized void setupEventHandling() {
        if (this.handle == 0) {
            logger.warning("setupEventHandling called with no live handle");
        } else {
            U();
        }
    }

    public synchronized int getConnectionCount() {
        return this.delegate.completeServerSetup();
    }

    /**
     * Takes effect only at the next resetIfRequested.
     */
    public synchronized void requestReconnect() {
        this.reconnectRequested = true;
    }

    public synchronized void flushCore() {
        this.delegate.onFramebufferUnblocked();
    }

    public synchronized void sendServerInitMessage() {
        if (this.handle == 0) {
            logger.warning("sendServerInitMessage called with no live handle");
        } else {
            T();
            this.changeCount++;
            notifyAll();
        }
    }

    public synchronized void setPort(int errorCode) {
        this.delegate.failWithCode(errorCode);
    }

    public synchronized void sendFlipMode(int mode) {
        if (this.handle == 0) {
            logger.warning("sendFlipMode called with no live handle");
        } else {
            l(mode);
            this.changeCount++;
            notifyAll();
        }
    }

    public synchronized void setLocation(int latitude, int longitude) {
        this.delegate.notifyFeatureSet(latitude, longitude);
    }

    public synchronized void setDimensions(int width, int height) {
        this.delegate.onDesktopSizeRequired(width, height);
    }

    /**
     * Both calls come from the pump thread while it holds the monitor, so a listener that blocks
     * stalls the loop. A listener may call recycleOutputBuffer or queueInputBuffer from inside
     * because the monitor is reentrant.
     */
    public static interface BufferListener {
        public void onOutputBuffer(ByteBuffer byteBuffer);

        public void onInputBuffer(ByteBuffer byteBuffer);
    }

    /**
     * notifyCallback calls onComplete and reportOlcFailure calls onFailure for the id assigned in
     * performCheck.
     */
    public static interface CompletionCallback {
        public void onComplete();

        public void onFailure(OlcFailureReason olcFailureReason);
    }

    /**
     * initialize sets NotYetConnected and markConnected sets Connected. disconnect, a failing
     * processCore step, or resetServer with no running server set Disconnected.
     */
    public enum ConnectionState {
        NotYetConnected,
        Connected,
        Disconnected
    }
}
