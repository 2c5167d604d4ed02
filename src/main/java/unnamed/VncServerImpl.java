package unnamed;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Region;
import android.hardware.input.InputManager;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteControl;
import android.os.SystemClock;
import android.util.Pair;
import android.util.SparseArray;
import android.view.InputDevice;

import com.lantarex.vncserver.android.implementation.RemoteInputHandler;
import com.lantarex.vncserver.android.implementation.VncCoreServer;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Internal implementation of the {@link VncServer} class.
 */
public class VncServerImpl extends VncServer implements RcsCallbackProxy.Listener, ServiceBase.Listener, RemoteSession {
    /**
     * Shared by this class, its nested types and the posted callbacks through getLogger; failures
     * inside native callbacks are logged here instead of being thrown back to the native side.
     */
    public static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

    /**
     * Built once at class initialisation by buildTerm; it only appears inside log text about
     * serials and unsupported features.
     */
    public static final String TERM_LOWER = buildTerm(false);

    /**
     * Same bytes as TERM_LOWER except that the first byte is reduced by 0x20 before decoding;
     * ViewRcsCallback also uses it to build the path it answers.
     */
    public static final String TERM_CAPITALIZED = buildTerm(true);

    /**
     * Order in which selectRemoteControl tries controls and checkRemoteControls probes them.
     * RCS_NONE is not listed, so an iterator over this list never yields it, and every reset of
     * rcsIterator starts again from the first entry.
     */
    public static List<RcsType> RCS_PRIORITY_ORDER = Arrays.asList(
            RcsType.RCS_EXPLICIT_EXTERNAL,
            RcsType.RCS_EMBEDDED,
            RcsType.RCS_SAMSUNG,
            RcsType.RCS_EXTERNAL,
            RcsType.RCS_ROOTED,
            RcsType.RCS_VIEW);

    /**
     * All six fields are zero, so isEmptyContextInfo accepts it; editContextInformation uses it
     * for the full-viewport background entry that fills any area the supplied entries leave
     * uncovered.
     */
    public static final VncContextInformation EMPTY_CONTEXT_INFO =
            new VncContextInformation(0, 0, 0, 0, 0, 0);

    /**
     * Together with requestedScaleWidth and scaleVariableAspect, the last scaling size asked for
     * by the client; 0 means none, which queryScaledSize may replace with a default when H.264 is
     * in use. clearScalingState zeroes it.
     */
    public int requestedScaleHeight;
    /**
     * Set by generateServerKey and cleared by the thread itself when it finishes; destroy joins it
     * for up to 20 s before tearing down.
     */
    public KeyGenerationThread keyGenerationThread;
    public boolean scaleVariableAspect;
    /**
     * Set by setServerKey. While non-null, setClientRotation and setClientLandscape no longer move
     * protocolState to 1, and sendServerKey passes it to the native server.
     */
    public byte[] serverKey;
    /**
     * Created by createTransport only when textChannelEnabled; carries clipboard text both ways
     * and is stopped and nulled by releaseTransport.
     */
    public ServiceBase serviceBase;
    /**
     * Registered with screenMonitor when a client connects so screen changes resend device status;
     * every connect, failure and disconnect path calls releaseScreenStateListener first, so
     * listeners never stack up.
     */
    public ScreenStateMonitor.Listener screenStateListener;
    /**
     * Lazily filled by getDeviceRect from the current control's fbWidth and fbHeight; cleared
     * whenever the control is released so the next read comes from the new control.
     */
    public Rect cachedDeviceRect;
    /**
     * Component used for RCS_EXPLICIT_EXTERNAL; while null, connectToRcs skips that type and
     * checkRemoteControls reports it unavailable.
     */
    public String explicitRcsComponent;
    /**
     * Current control; replaced under stateLock by the selection code, and each time a control is
     * dropped rcsGeneration is incremented so its late callbacks are discarded.
     */
    public RemoteControl remoteControl;
    /**
     * True once setupRemoteControl has run for the current control; prevents repeating setup and
     * makes customRequest refuse forwarded requests (code 124) until then.
     */
    public boolean remoteControlStarted;
    /**
     * Set by the enableRemoteControl custom request. While set, resetConnection(true) and
     * releaseRemoteControlStub keep the control, and onConnectionStatus completes setup as soon as
     * a status arrives.
     */
    public boolean rcsEnableRequested;
    /**
     * Frames counted since blanking started; reset to 0 on each new connection and on unblanking.
     */
    public int blankedFrameCount;
    /**
     * Built by sendServerEventConfig from the server version and the event configuration; null
     * before that and after resetSessionState, in which case onClientEventConfig skips key
     * remapping.
     */
    public KeyMapper keyMapper;
    /**
     * Published as a whole by the CheckRCS thread after every type has been probed; null until the
     * first check completes, which getRemoteControlInfos passes on as null.
     */
    public volatile List<RemoteControlInfo> remoteControlInfos;
    /**
     * Set by the first sendEventMapping; while true, servers at version 1.3 or later ignore
     * further mappings. resetSessionState clears it.
     */
    public boolean eventMappingSet;
    /**
     * The polling thread loops only while this field still refers to it, so assigning null
     * (stopRotationMonitor, or the thread itself after a failed read) ends the loop at its next
     * check.
     */
    public Thread rotationMonitorThread;
    /**
     * Status of the current control: -1 while waiting for onConnectionStatus, 0 when usable, 3
     * when no control could be selected, 1 after releaseRemoteControl; other values come from the
     * control and are turned into error codes by waitForRemoteControl.
     */
    public int connectionStatus;
    /**
     * Set by releaseRemoteControl so waitForRemoteControl does not treat the resulting non-zero
     * status as a failure and move on to the next control; cleared when selection runs again.
     */
    public boolean releaseRequested;
    /**
     * The running Connection; resetConnection and startConnection read and write it under the
     * nativeServer monitor so a stop and a new start don't interleave.
     */
    public Connection activeConnection;
    /**
     * Owned descriptor of the mapped framebuffer; setFramebufferFd closes the previous one. A null
     * value is how onDeviceInfoChanged and releaseFramebuffer recognise that no framebuffer is
     * mapped.
     */
    public ParcelFileDescriptor framebufferFd;
    /**
     * Only when non-null does onFramebufferUnblocked post FramebufferUnblockedTask.
     */
    public FramebufferUnblockListener unblockListener;
    public int requestedScaleWidth;
    /**
     * Kept so sendDeviceName can push the name to the native server again.
     */
    public String deviceName;
    /**
     * Besides wrapping the native side it is the monitor for protocolState, activeConnection and
     * extension traffic; connectionLock refers to the same object.
     */
    public final VncCoreServer nativeServer = new VncCoreServer(this);
    /**
     * resetConnection holds the write lock while releasing a requested control; onCustomCallback,
     * onDeviceInfoChanged and the nested callbacks take the read lock with tryLock and drop their
     * callback instead of waiting.
     */
    public final ReentrantReadWriteLock rcsLock = new ReentrantReadWriteLock();
    /**
     * Incremented for each new callback proxy and each dropped control; callbacks carry the
     * generation of the proxy that delivered them and are compared against this value.
     */
    public final AtomicLong rcsGeneration = new AtomicLong();
    /**
     * Position in RCS_PRIORITY_ORDER. selectRemoteControl resumes from here, so a failed control
     * is not tried again until releaseRemoteControlStub, a failed finishRemoteControlSetup or
     * destroy restarts the iterator.
     */
    public Iterator<RcsType> rcsIterator = RCS_PRIORITY_ORDER.iterator();
    /**
     * Type most recently taken from rcsIterator; RCS_NONE until the first selection.
     */
    public RcsType currentRcsType = RcsType.RCS_NONE;
    /**
     * Types skipped during selection; changed only in protocol state 0 through
     * setRemoteControlBlacklisted and applied at the next selection.
     */
    public Set<RcsType> blacklistedRcs = EnumSet.noneOf(RcsType.class);
    /**
     * Decided once per session by setupRemoteControl; SYNCHRONOUS makes startRotationMonitor poll,
     * and resetSessionState returns it to UNKNOWN so the next control is asked again.
     */
    public RotationMode rotationMode = RotationMode.UNKNOWN;

    // Screen and activity monitoring and context info reporting.
    public ArrayList<ContextReporter> componentHandlers = new ArrayList<>();

    // Listeners for control updates.
    public ArrayList<RemoteControl.g> remoteControlCallbacks = new ArrayList<>();
    /**
     * Told about each control that becomes available or changes geometry, and given null on
     * failure or disconnect; the constructor adds viewportTracker here.
     */
    public ArrayList<RemoteControlListener> remoteControlListeners = new ArrayList<>();
    /**
     * Receive the new orientation from applyDisplayMode whenever lastOrientation changes.
     */
    public ArrayList<ContextSource> featureListeners = new ArrayList<>();

    /**
     * Set by onTearDown and cleared when a key or client parameter is set or key generation
     * finishes; other classes read it through getTearingDown.
     */
    public final AtomicBoolean tearingDown = new AtomicBoolean();
    /**
     * Null while H.264 is disabled. Only registerH264Encoder, in state 0, installs one;
     * resetSessionState releases its resources and destroy clears it.
     */
    public final AtomicReference<H264FrameEncoder> h264Encoder = new AtomicReference<>();
    /**
     * Recomputed from scratch on every SetEncodings message in onSetEncodings.
     */
    public boolean viewerH264Supported = false;
    /**
     * Size in bytes of the framebuffer last mapped by remapFramebuffer; -1 means none, so the
     * first updateDisplayMode always remaps.
     */
    public int framebufferSize = -1;
    /**
     * Device orientation and rotation last applied by updateDisplayMode; -1 means none yet, which
     * also keeps the first change from sending device status.
     */
    public int lastOrientation = -1;
    public int lastRotation = -1;
    /**
     * Device orientation and rotation captured when scaling was last processed; while scaling is
     * enabled they replace the live values so the client keeps the geometry its scaled size was
     * computed for.
     */
    public int requestedOrientation = -1;
    public int requestedRotation = -1;
    /**
     * Size last required through onDesktopSizeRequired; while either is non-zero requestScaling
     * ignores client scaling requests.
     */
    public int desktopWidth = 0;
    public int desktopHeight = 0;
    /**
     * Set by onConnectionReceived; portrait blanking and orientation-driven device status only
     * happen while it is true.
     */
    public boolean clientConnected = false;
    /**
     * Updated by the screen broadcast receiver; device status for servers before version 1.3
     * reports it.
     */
    public boolean screenOn = true;
    /**
     * Guarded by this object's monitor, as postCallback, removeCallback and cancelCallbacks are
     * synchronized; holds tasks posted but not yet run so they can be withdrawn.
     */
    public List<PostedCallback> pendingCallbacks = new ArrayList<>();
    public ApiStateTracker apiStateTracker = new ApiStateTracker();
    /**
     * Logical and framebuffer rects used to rescale context information. A new pair waits in
     * pendingViewport until the native framebuffer size matches it, then onPendingScaling or
     * onDesktopSizeSent promotes it.
     */
    public volatile ViewportRects activeViewport = new ViewportRects(new Rect(), new Rect());
    public volatile ViewportRects pendingViewport = null;
    /**
     * Last context information, both as supplied and as edited; null until the first submission.
     */
    public volatile ContextInfoState contextInfo = null;
    /**
     * Only changeable through enableFeature(9) while no client is connected, so it stays fixed for
     * a session.
     */
    public boolean portraitBlankingEnabled = false;
    public boolean screenBlanked = false;
    /**
     * True when a requested size exceeds 1280x720 in both dimensions; selects encoder level 41
     * instead of 31 when processScalingRequest must pick a new H.264 resolution.
     */
    public final AtomicBoolean highResolution = new AtomicBoolean(false);
    /**
     * Posted 2 s after portrait blanking starts, rescheduled by each startOrientationTimer and
     * cancelled when the display returns to landscape.
     */
    public final Runnable orientationTimer = new LandscapeFallbackTask(this);
    /**
     * Recreated for each selected control and null when none is usable.
     */
    public RemoteInputHandler remoteInputHandler = null;
    /**
     * Set by onDeviceInfoChanged and consumed once by consumePendingUpdate, both under
     * connectionLock.
     */
    public boolean pendingUpdate = false;
    /**
     * Feature 1 in enableFeature; when false createTransport creates no ServiceBase, so clipboard
     * text is not exchanged.
     */
    public boolean textChannelEnabled = true;
    public boolean trackingEnabled = false;
    /**
     * Replaced by a PassthroughCodec when a client connects and by a version-specific codec in
     * completeServerSetup; decodes incoming and encodes outgoing clipboard text.
     */
    public TextCodec messageCodec = new DefaultTextCodec();
    /**
     * Registered channels by name; registerExtension limits it to 20 entries and rejects
     * duplicates.
     */
    public Hashtable<String, ConnectionInfo> extensions = new Hashtable<>();
    /**
     * Accepts letters, digits, dots and underscores; the empty string also matches, but
     * registerExtension rejects empty names before this check.
     */
    public Pattern extensionNamePattern = Pattern.compile("[A-Za-z0-9._]*");

    // Serial numbers and their current configuration
    public Vector<String> serials = new Vector<>();
    /**
     * Feature registrations replayed into the native server by reregisterFeatures whenever
     * initNativeServer runs.
     */
    public Vector<Pair<Integer, byte[]>> featureRegistrations = new Vector<>();
    /**
     * Ids replayed by reregisterProvides.
     */
    public Vector<Integer> providedIds = new Vector<>();
    /**
     * Remote feature checks; reregisterRemoteFeatureChecks registers each again and records the
     * runtime id it receives in runtimeFeatureMap.
     */
    public Vector<FeatureMapping> remoteFeatureChecks = new Vector<>();
    /**
     * Maps the runtime id returned by the native server to its check; rebuilt from scratch on each
     * reregistration.
     */
    public SparseArray<FeatureMapping> runtimeFeatureMap = new SparseArray<>();

    /**
     * Handler for posted callbacks: the one supplied, or one bound to the constructing thread.
     * destroy sets it to null, after which every post is skipped with a warning.
     */
    public final AtomicReference<Handler> asyncHandlerRef;
    public Context context;

    // Listener and async callbacks may be null.
    public final SessionListener sessionListener;
    public final OrientationSource rotationListener;
    public final ServerListener asyncCallbacks;
    public final AbstractCallbackListener eventCallbacks;

    /**
     * Same object as nativeServer (set in the constructor), so synchronising on either takes one
     * monitor.
     */
    public Object connectionLock;
    /**
     * Guards the control, connectionStatus and selection; waitForRemoteControl waits on it, and
     * releaseRemoteControl and onConnectionStatus notify it.
     */
    public Object stateLock;
    public ScalingState scalingState;
    public SoftwareScaler scaler;
    /**
     * Values set in this class: 1 from the client parameter setters without a key, 2 during key
     * generation, 3 or 4 in startConnection, 8 on credentials, 9 on client settings, 6 after
     * authentication, 12 once running or on client event configuration, 13 during an enforcing OLC
     * check and 50 to 53 during display and event configuration; checkProtocolState gates API
     * calls on it.
     */
    public int protocolState;

    // Bearer data
    public BearerRegistry bearerRegistry;

    /**
     * Dedicated thread behind asyncHandler, which runs the screen receiver's work and is passed to
     * the context reporter; destroy quits it.
     */
    public HandlerThread asyncThread;
    public Handler asyncHandler;
    /**
     * Registered in the constructor and unregistered by destroy.
     */
    public BroadcastReceiver screenReceiver;
    /**
     * Set by setClientLandscape and setClientRotation; the defaults (false and 1) are the
     * combination that lets protocolState return to 0 without a server key.
     */
    public boolean clientLandscape;
    public int clientRotation;
    public ScreenStateMonitor screenMonitor;
    public ActivityMonitor activityMonitor;
    public ContextInfoReporter contextInfoReporter;
    public ViewportTracker viewportTracker;
    public RemoteOrientationLock orientationLock;
    public SamsungRcsCallback samsungCallback;
    public ViewRcsCallback viewCallback;
    public ForwardingCallback forwardingCallback;
    public RectFilterSet rectFilters;

    /**
     * Prepares the server to listen and respond to the VNC Automotive protocol.
     *
     * @param configListener  a callback that will be notified of configuration changes.
     *                        May be null.
     * @param asyncCallbacks  a callback that, if non-null, will be notified with queued
     *                        callbacks executed asynchronously so that the bearer thread is not blocked.
     * @param eventCallbacks  a callback that, if non-null, will be notified when certain
     *                        high-level events occur.
     * @param asyncHandler    The handler to post the async callbacks
     */
    public VncServerImpl(final Context applicationContext,
                         final SessionListener configListener,
                         final OrientationSource rotationListener,
                         final ServerListener asyncCallbacks,
                         final FramebufferUnblockListener unblockListener,
                         final AbstractCallbackListener eventCallbacks,
                         final Handler asyncHandler) {
        // The steps run in order: native library, handler, listeners, locks and scaler, native
        // initialisation, bearer registry, async thread, screen receiver, monitors and callback
        // lists, then server configuration. initNativeServer needs context and eventCallbacks
        // already assigned, which is why it comes after them.
        LOGGER.info("Created new VNC Automotive server");
        LOGGER.info("VNC Automotive server SDK version: " + getVersion());

        // Loaded before any other native call is made.
        nativeServer.loadNativeLibrary();
        // Without a supplied handler, new Handler() binds to the constructing thread's Looper, so
        // that thread must have one.
        if (asyncHandler != null) {
            this.asyncHandlerRef = new AtomicReference<Handler>(asyncHandler);
        } else {
            this.asyncHandlerRef = new AtomicReference<Handler>(new Handler());
        }
        this.context = applicationContext;
        this.sessionListener = configListener;
        this.rotationListener = rotationListener;
        this.asyncCallbacks = asyncCallbacks;
        this.unblockListener = unblockListener;
        this.eventCallbacks = eventCallbacks;

        // prepareContext has an empty body.
        prepareContext(applicationContext);

        this.connectionLock = nativeServer;
        this.stateLock = new Object();
        scalingState = ScalingState.DISABLED;
        this.scaler = new SoftwareScaler(this);

        // Replays serials, features, provides and remote checks; at construction all those lists
        // are empty, so only the native initialise call has an effect.
        initNativeServer();
        this.protocolState = 0;
        tearingDown.set(false);

        this.bearerRegistry = new BearerRegistry(context);

        // If the looper cannot be obtained asyncHandler stays null, and the screen receiver then
        // skips its posted work.
        asyncThread = new HandlerThread("AsyncMicroServerThread");
        asyncThread.start();
        Looper looper = asyncThread.getLooper();
        if (looper == null) {
            LOGGER.severe("Unable to start AsyncMicroServerThread");
        } else {
            this.asyncHandler = new Handler(looper);
        }

        // ACTION_SCREEN_ON and ACTION_SCREEN_OFF are only delivered to receivers registered at run
        // time, so the receiver is registered here with the application context.
        final IntentFilter screenIntent = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenIntent.addAction(Intent.ACTION_SCREEN_OFF);
        screenIntent.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        screenReceiver = new ScreenStateReceiver();
        applicationContext.registerReceiver(screenReceiver, screenIntent);

        clientLandscape = false;
        clientRotation = 1;

        // Each component handler added below is told about control availability and release by
        // setupRemoteControl and releaseRemoteControlStub.
        screenMonitor = new ScreenStateMonitor(context);
        componentHandlers.add(screenMonitor);
        activityMonitor = new ActivityMonitor(context, nativeServer);
        componentHandlers.add(activityMonitor);
        contextInfoReporter =
                new ContextInfoReporter(this, screenMonitor, activityMonitor, nativeServer, this.asyncHandler);
        componentHandlers.add(contextInfoReporter);
        // The reporter's own callbacks join remoteControlCallbacks and featureListeners, so custom
        // callbacks and orientation changes reach it alongside the other listeners.
        remoteControlCallbacks.addAll(contextInfoReporter.getCiReporters());
        featureListeners.addAll(contextInfoReporter.getContextSources());
        viewportTracker = new ViewportTracker(asyncHandlerRef.get());
        remoteControlListeners.add(viewportTracker);
        // Runs on the looper of asyncHandlerRef's handler, not on asyncThread.
        orientationLock = new RemoteOrientationLock(context, this, asyncHandlerRef.get().getLooper(),
                eventCallbacks);
        componentHandlers.add(orientationLock);
        featureListeners.add(orientationLock);
        // Each callback added to remoteControlCallbacks receives every custom callback from the
        // control in onCustomCallback, in this order; ForwardingCallback comes last and reposts
        // everything to the application.
        samsungCallback = new SamsungRcsCallback();
        remoteControlCallbacks.add(samsungCallback);
        viewCallback = new ViewRcsCallback();
        remoteControlCallbacks.add(viewCallback);
        forwardingCallback = new ForwardingCallback();
        remoteControlCallbacks.add(forwardingCallback);
        rectFilters = new RectFilterSet();

        // A missing package entry falls back to "<unknown>" instead of failing construction.
        String packageVersion;
        try {
            packageVersion = context.getPackageManager().
                    getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LOGGER.log(Level.SEVERE, "Failed to get package info", e);
            packageVersion = "<unknown>";
        }

        // Reports application, platform and SDK versions to the native server once all components
        // exist.
        nativeServer.configureServer(context.getPackageName(), packageVersion, "Android",
                Build.VERSION.RELEASE, "Android Server SDK", getVersion());
    }

    /**
     * Returns a shallow copy of the entries.
     * <p/>
     * The returned list is independent of the one provided.
     */
    public static List<Pair<Rect, VncContextInformation>> copyPairs(
            List<Pair<Rect, VncContextInformation>> entries) {
        // Null input gives null output. Every Rect and VncContextInformation is copied, so
        // transposeRects can edit rects in place without touching the caller's list; null members
        // of a pair stay null.
        List<Pair<Rect, VncContextInformation>> newEntries = null;
        if (entries != null) {
            newEntries = new ArrayList<Pair<Rect, VncContextInformation>>(entries.size());

            for (Pair<Rect, VncContextInformation> entry : entries) {
                newEntries.add(new Pair<Rect, VncContextInformation>(
                        entry.first == null ? null : new Rect(entry.first),
                        entry.second == null ? null : copyContextInfo(entry.second)));
            }
        }

        return newEntries;
    }

    public static int getFrameBufferHeight(RemoteControl.DeviceInfo info) {
        // The frameBuffer* fields of DeviceInfo use -1 for "not reported"; this getter and its
        // siblings then fall back to the plain fb* values.
        int frameBufferHeight = info.frameBufferHeight;
        if (frameBufferHeight == -1) {
            return info.fbHeight;
        }
        return frameBufferHeight;
    }

    // Kept for callers which prepare the context before construction.
    public static synchronized void prepareContext(Context applicationContext) {
    }

    public static int getFrameBufferSize(RemoteControl.DeviceInfo info) {
        // Example: with size unreported, stride unreported, width 800 at 4 bytes per pixel and
        // height 480, the size is 3200 * 480 = 1,536,000 bytes.
        int frameBufferSize = info.frameBufferSize;
        return frameBufferSize == -1 ? getFrameBufferStride(info) * getFrameBufferHeight(info) : frameBufferSize;
    }

    public static int getFrameBufferRotation(RemoteControl.DeviceInfo info) {
        // -1 falls back to displayOrientation, so a device reporting no separate framebuffer
        // rotation rotates with its display.
        int frameBufferRotation = info.frameBufferRotation;
        if (frameBufferRotation == -1) {
            return info.displayOrientation;
        }
        return frameBufferRotation;
    }

    public static boolean isEmptyContextInfo(VncContextInformation info) {
        // True only when all six fields are zero, as in EMPTY_CONTEXT_INFO.
        return info.getApplicationUniqueId() == 0 && info.getApplicationCategoryTrustLevel() == 0
                && info.getContentCategoryTrustLevel() == 0 && info.getApplicationCategory() == 0 && info.getContentCategory() == 0
                && info.getContentRulesFollowed() == 0;
    }

    public static int getBytesPerPixel(RemoteControl.DeviceInfo info) {
        // A frameBufferFormat of 0 falls back to fbPixelFormat; PixelFormat.getPixelFormatInfo
        // fills bytesPerPixel, for example 4 for RGBA_8888 and 2 for RGB_565.
        int frameBufferFormat = info.frameBufferFormat;
        int format = frameBufferFormat == 0 ? info.fbPixelFormat : frameBufferFormat;
        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(format, pixelFormat);
        return pixelFormat.bytesPerPixel;
    }

    /**
     * Used only for logging; null rects and infos are printed as placeholders instead of failing.
     */
    public static String formatContextInformation(List<Pair<Rect, VncContextInformation>> entries) {
        if (entries == null) {
            return "ContextInformation=(null)";
        }
        StringBuffer buffer = new StringBuffer(String.format(Locale.US, "ContextInformation numEntries=%d\n",
                entries.size()));
        for (Pair<Rect, VncContextInformation> entry : entries) {
            Rect rect = entry.first;
            buffer.append(rect == null ? "  Entry: (null rect)    - "
                    : String.format(Locale.US, "  Entry: %4d,%4d,%4d,%4d- ", rect.left, rect.top,
                    rect.right, rect.bottom));
            VncContextInformation info = entry.second;
            buffer.append(info == null ? "(null CI" : info.toString());
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * Sorts the seven ints ascending, keeps the low eight bits of each as a byte, and when z is
     * true lowers the first byte by 0x20 before decoding as UTF-8. Every Java platform must
     * support UTF-8, so the empty-string fallback is not expected to run.
     */
    public static String buildTerm(boolean z) {
        final int[] v3 = {617, 1893, 867, 1651, 1390, 364, 1125};
        byte[] v2 = new byte[7];
        Arrays.sort(v3);
        for (int i = 0; i < v3.length; ++i) {
            v2[i] = (byte) v3[i];
        }
        if (z) {
            v2[0] -= 0x20;
        }

        try {
            return new String(v2, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    public static int getFrameBufferFormat(RemoteControl.DeviceInfo info) {
        // 0 means unreported and falls back to fbPixelFormat, as in getBytesPerPixel.
        int frameBufferFormat = info.frameBufferFormat;
        if (frameBufferFormat == 0) {
            return info.fbPixelFormat;
        }
        return frameBufferFormat;
    }

    /**
     * Maps a rect from framebuffer coordinates into the logical viewport.
     */
    public static Rect scaleRect(Rect rect, ViewportRects viewport) {
        // Scales each edge by logical size over framebuffer size with integer division, which
        // truncates. Example: framebuffer 800x480 and logical 400x240 map (100, 50, 300, 150) to
        // (50, 25, 150, 75). A null viewport or zero-sized framebuffer returns an unscaled copy,
        // avoiding division by zero.
        if (viewport != null && viewport.framebufferRect.width() != 0 && viewport.framebufferRect.height() != 0) {
            return new Rect(rect.left * viewport.logicalRect.width() / viewport.framebufferRect.width(),
                    rect.top * viewport.logicalRect.height() / viewport.framebufferRect.height(),
                    rect.right * viewport.logicalRect.width() / viewport.framebufferRect.width(),
                    rect.bottom * viewport.logicalRect.height() / viewport.framebufferRect.height());
        }
        return new Rect(rect);
    }

    public static VncContextInformation copyContextInfo(VncContextInformation info) {
        // Field-by-field copy so stored context information is not shared with the caller.
        return new VncContextInformation(info.getApplicationUniqueId(), info.getApplicationCategoryTrustLevel(),
                info.getContentCategoryTrustLevel(), info.getApplicationCategory(), info.getContentCategory(), info.getContentRulesFollowed());
    }

    public static int getFrameBufferStride(RemoteControl.DeviceInfo info) {
        // frameBufferStride is in pixels and is converted to bytes here. Example: stride 832 at 4
        // bytes per pixel gives 3328 bytes per row; with -1 the row length is fbWidth times bytes
        // per pixel.
        int bytesPerPixel = getBytesPerPixel(info);
        int frameBufferStride = info.frameBufferStride;
        if (frameBufferStride == -1) {
            LOGGER.info("Not using framebuffer stride for row length");
            return info.fbWidth * bytesPerPixel;
        }
        return frameBufferStride * bytesPerPixel;
    }

    public static String formatSerial(byte[] serial) {
        // Expects at least 16 bytes and prints the first 16 as lower-case hex grouped 8-4-4-4-12;
        // null gives a placeholder.
        if (serial == null) {
            return "'unknown serial'";
        }
        Formatter formatter = new Formatter();
        formatter.format("%02x%02x%02x%02x-%02x%02x-%02x%02x-%02x%02x-%02x%02x%02x%02x%02x%02x", serial[0],
                serial[1], serial[2], serial[3], serial[4], serial[5],
                serial[6], serial[7], serial[8], serial[9],
                serial[10], serial[11], serial[12], serial[13],
                serial[14], serial[15]);
        return formatter.toString();
    }

    public static int getFrameBufferWidth(RemoteControl.DeviceInfo info) {
        // -1 falls back to fbWidth.
        int frameBufferWidth = info.frameBufferWidth;
        if (frameBufferWidth == -1) {
            return info.fbWidth;
        }
        return frameBufferWidth;
    }

    /**
     * Passes a timeout of 0, which makes resetConnection join the connection thread without a
     * limit.
     */
    @Override
    public void resetConnection(boolean keepRemoteControl) {
        resetConnection(keepRemoteControl, 0);
    }

    /**
     * stateLock is reentrant for its holder, so callers already inside synchronized (stateLock),
     * such as waitForRemoteControl, can use this as well.
     */
    public final void selectRemoteControlLocked() {
        synchronized (stateLock) {
            selectRemoteControl();
        }
    }

    /**
     * Returns every scaling input to "none": buffers freed, request zeroed and the captured
     * orientation and rotation forgotten so updateDisplayMode uses live device values again.
     */
    public void clearScalingState() {
        scalingState = ScalingState.DISABLED;
        scaler.releaseBuffers();
        requestedScaleWidth = 0;
        requestedScaleHeight = 0;
        scaleVariableAspect = false;
        lastOrientation = -1;
        lastRotation = -1;
        requestedOrientation = -1;
        requestedRotation = -1;
    }

    /**
     * Valid only in protocol states 6 or 12. Lengths outside 0 to 4096 raise code 60, and messages
     * for a disabled channel are dropped without error. Queueing happens under the nativeServer
     * monitor so it cannot interleave with connection teardown.
     */
    @Override
    public void sendExtensionMessage(ExtensionPeer extension, byte[] data, int offset, int length) throws CodedException {
        ConnectionInfo channel = (ConnectionInfo) extension;
        checkProtocolState(6, 12);
        synchronized (nativeServer) {
            if (length > 4096) {
                LOGGER.info("Error 60: Transmit message size " + length + " is too large (>4096)");
                throw new CodedException(60);
            }
            if (length < 0) {
                LOGGER.info("Error 60: Transmit message size " + length + " is negative");
                throw new CodedException(60);
            }
            if (!channel.enabled) {
                LOGGER.info("Extension " + channel.name + " is not enabled");
                return;
            }
            nativeServer.queueExtensionMessage(channel.id, data, offset, length);
        }
    }

    /**
     * Moves on to the next usable RCS in priority order.
     */
    public final void selectRemoteControl() {
        // Reached through selectRemoteControlLocked, so stateLock is held. With the iterator
        // exhausted nothing is tried and a status of 0 becomes 3. Otherwise status goes to -1 so
        // waitForRemoteControl blocks until the next control reports, the old control gets p() and
        // is dropped with a generation bump, and types are taken in order until connectToRcs
        // leaves a control.
        releaseRequested = false;
        if (!rcsIterator.hasNext()) {
            if (connectionStatus == 0) {
                connectionStatus = 3;
            }
            return;
        }
        connectionStatus = -1;
        RemoteControl control = remoteControl;
        if (control != null) {
            try {
                control.p();
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Failed to cleanup after RCS failure", e);
            }
            remoteControl = null;
            rcsGeneration.incrementAndGet();
        }
        // Blacklisted types are consumed from the iterator too, so they are not considered again
        // until it is reset.
        while (remoteControl == null && rcsIterator.hasNext()) {
            RcsType type = currentRcsType = rcsIterator.next();
            if (blacklistedRcs.contains(type)) {
                LOGGER.info(getRcsLabel(currentRcsType) + " blacklisted, skipping");
                continue;
            }
            connectToRcs();
        }
        // A fresh RemoteInputHandler is bound to each new control; with none left connectionStatus
        // becomes 3, which waitForRemoteControl turns into code 64.
        if (remoteControl != null) {
            LOGGER.info("Attempting to use " + getRcsLabel(currentRcsType));
            remoteInputHandler = new RemoteInputHandler(context, remoteControl, null, nativeServer, rectFilters);
        } else {
            connectionStatus = 3;
            remoteInputHandler = null;
        }
    }

    /**
     * Throws code 2 unless protocolState equals one of the two values; the state is read once, so
     * a concurrent change cannot pass one comparison and fail the other.
     */
    public final void checkProtocolState(int firstState, int secondState) throws CodedException {
        int state = this.protocolState;
        if (state != firstState && state != secondState) {
            LOGGER.info("In state " + this.protocolState + ", but only valid in states " + firstState + " or "
                    + secondState);
            throw new CodedException(2);
        }
    }

    @Override
    public void setClientRotation(int rotation) throws CodedException {
        checkProtocolState(0, 1);
        // Only 0 to 3 are accepted (code 60 otherwise). Example: with clientLandscape false,
        // rotation 1 puts the state at 0; rotation 2 puts it at 1 unless a server key was set, in
        // which case the state is left as it was.
        if (rotation != 0 && rotation != 1 && rotation != 2 && rotation != 3) {
            throw new CodedException(60);
        }
        clientRotation = rotation;
        if (!clientLandscape && rotation == 1) {
            protocolState = 0;
        } else if (serverKey == null) {
            protocolState = 1;
        }
        tearingDown.set(false);
    }

    /**
     * Fails the connection with no exception attached.
     */
    public void failWithCode(int code) {
        failConnection(code, null);
    }

    public final boolean isScalingEnabled() {
        // PENDING and ENABLED_OFF count as not enabled, so the captured orientation and rotation
        // are ignored in those states.
        return scalingState == ScalingState.ENABLED_ON || scalingState == ScalingState.ENABLED_SOFTWARE;
    }

    /**
     * Test-and-clear under connectionLock, so each pending update is reported to one caller only.
     */
    public boolean consumePendingUpdate() {
        synchronized (connectionLock) {
            boolean updated = false;
            if (pendingUpdate) {
                pendingUpdate = false;
                updated = true;
            }
            return updated;
        }
    }

    /**
     * Forgets viewport and context information so the next submission is edited against an empty
     * viewport.
     */
    public void clearContextInfo() {
        activeViewport = new ViewportRects(new Rect(), new Rect());
        pendingViewport = null;
        contextInfo = null;
    }

    @Override
    public void setDeviceName(String name) {
        this.deviceName = name;
        nativeServer.setDeviceName(name);
    }

    /**
     * 0x0 is recorded, which lets requestScaling accept client requests again, but nothing is
     * posted; any other size posts an OrientationSwitchTask.
     */
    public void onDesktopSizeRequired(int width, int height) {
        LOGGER.info(String.format(Locale.US, "Client requires desktop size: %d,%d", width, height));
        desktopWidth = width;
        desktopHeight = height;
        if (width == 0 && height == 0) {
            return;
        }
        postCallback(new OrientationSwitchTask(this, width, height));
    }

    public final boolean isOrientationPortrait(int displayOrientation) {
        // Decides portrait from the orientation's low bit relative to the device's natural shape.
        // Example: an 800x480 device treats orientation 1 or 3 as portrait, a 480x800 device
        // treats 0 or 2 as portrait. When getDeviceRect returns an empty rect the second rule
        // applies.
        Rect size = getDeviceRect();
        if (size != null && size.width() > size.height()) {
            return (displayOrientation & 1) == 1;
        }
        return (displayOrientation & 1) == 0;
    }

    @Override
    public void setClientLandscape(int landscape) throws CodedException {
        // Accepts 0 or 1 only. As in setClientRotation, landscape false with rotation 1 returns
        // the state to 0; otherwise it moves to 1 when no server key is set.
        checkProtocolState(0, 1);
        if (landscape != 0 && landscape != 1) {
            throw new CodedException(60);
        }
        boolean isLandscape = landscape == 1;
        clientLandscape = isLandscape;
        if (!isLandscape && clientRotation == 1) {
            protocolState = 0;
        } else if (serverKey == null) {
            protocolState = 1;
        }
        tearingDown.set(false);
    }

    /**
     * Records the requested scaled dimensions and applies them once a remote control is available.
     *
     * @param width          The client requested width
     * @param height         The client requested height
     * @param variableAspect Whether a variable aspect ratio was requested
     */
    public void requestScaling(final int width, final int height, final boolean variableAspect) {
        // Ignored while a desktop size is required. Without a control the request is parked as
        // PENDING and replayed by onPendingScaling; with one, device info is read and
        // processScalingRequest runs at once. A failed read leaves the request stored but
        // unapplied.
        LOGGER.severe(String.format(Locale.US,
                "Server-side scaling requested, width: %d and height: %d", width, height));

        if (desktopWidth == 0 && desktopHeight == 0) {
            requestedScaleWidth = width;
            requestedScaleHeight = height;
            scaleVariableAspect = variableAspect;
            RemoteControl control = remoteControl;
            if (control == null) {
                scalingState = ScalingState.PENDING;
                return;
            }
            RemoteControl.DeviceInfo deviceInfo = null;
            try {
                deviceInfo = control.j();
            } catch (RemoteControl.l e) {
                LOGGER.info("Failed to handle scaling request as the RCS appears to have exited");
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Failed to communiate with remote control service", e);
            }

            if (deviceInfo != null) {
                processScalingRequest(deviceInfo);
            }
            return;
        }
        LOGGER.info("Client doesn't support DesktopSize so scaling request ignored");
    }

    public final String getRcsClassName(RcsType type) {
        // Only the four in-process types have classes here; the external types and RCS_NONE throw.
        switch (type) {
            case RCS_EMBEDDED:
                return "com.lantarex.android.remote.embedded.EmbeddedRemoteControl";
            case RCS_SAMSUNG:
                return "com.lantarex.samsungrcs.SamsungRcsService";
            case RCS_VIEW:
                return "unnamed.ProjectionRemoteControl";
            case RCS_ROOTED:
                return "com.lantarex.android.remote.rooted.RootedRemoteControl";
            default:
                throw new IllegalArgumentException("Not an internal RCS");
        }
    }

    public void clearDesktopSize() {
        desktopWidth = 0;
        desktopHeight = 0;
    }

    /**
     * Only allowed in state 0 and under the nativeServer monitor. Null disables H.264; otherwise
     * API 21 and OpenGL ES 2.0 are required (codes 130 and 131), and construction failures become
     * code 102, or 1 when memory runs out.
     */
    @Override
    public void registerH264Encoder(ExternalH264Encoder encoder, boolean validateNalus) throws CodedException {
        synchronized (nativeServer) {
            checkProtocolState(0);
            if (encoder == null) {
                h264Encoder.set(null);
                LOGGER.info("H.264 support is disabled.");
                return;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                throw new CodedException(130, "H.264 support is not available on this version of Android");
            }
            if (!supportsGles2()) {
                throw new CodedException(131, "H.264 support requires OpenGL ES 2.0 or higher");
            }
            try {
                h264Encoder.set(new H264FrameEncoder(this, encoder, validateNalus));
                LOGGER.info("H.264 support is enabled.");
            } catch (RuntimeException e) {
                throw new CodedException(102, e);
            } catch (OutOfMemoryError e) {
                throw new CodedException(1, "Out of memory in registering H.264 encoder.");
            }
        }
    }

    /**
     * Frees up the connection resources once the native server has closed down.
     */
    public void destroyHandlerCb(int error, Exception details) {
        // Pending callbacks are cancelled first so nothing queued for the old session runs after
        // the disconnect or error callback. Hardware scaling is reset by requesting 0x0 from the
        // control, and a failure there is logged without stopping cleanup.
        cancelCallbacks();
        nativeServer.removeBufferListener(activeConnection);
        activeConnection = null;

        try {
            abortScalingRequest();
        } catch (RemoteControl.l e) {
            LOGGER.info("Failed to reset framebuffer capture dimensions as RCS appears to have exited");
        } catch (IllegalStateException e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception from RCS on resetting framebuffer capture dimensions", e);
        }

        // Only channels that were enabled get a false state change; every channel ends disabled so
        // the next session starts with none enabled.
        for (final ConnectionInfo channel : extensions.values()) {
            if (channel != null && channel.enabled) {
                final ChannelListener listener = channel.listener;
                if (listener != null) {
                    listener.onStateChanged(this, channel, false);
                }
            }
            channel.enabled = false;
        }

        // Error 0 reports a disconnect; any other code reports a failure with its details.
        protocolState = 0;
        if (error != 0) {
            failConnection(error, details);
        } else {
            postDestroyCallback();
        }
    }

    /**
     * A view of native framebuffer memory; its lifetime follows the native server.
     */
    public ByteBuffer getFramebufferBuffer() {
        return nativeServer.getFrameBufferAsByteBuffer();
    }

    public RemoteInputHandler getRemoteInputHandler() {
        return remoteInputHandler;
    }

    /**
     * Valid only in states 0 or 1; the state always ends at 0 because a key is now available.
     */
    @Override
    public void setServerKey(byte[] key) throws CodedException {
        checkProtocolState(0, 1);
        protocolState = 0;
        tearingDown.set(false);
        serverKey = key;
    }

    /**
     * Returns a copy of the entries with each rect transposed.
     */
    public final List<Pair<Rect, VncContextInformation>> transposeRects(
            List<Pair<Rect, VncContextInformation>> entries) {
        // Swaps the x and y extents of each rect on a copy. Example: (10, 20, 110, 70) becomes
        // (20, 10, 70, 110). Null rects are skipped.
        List<Pair<Rect, VncContextInformation>> copy = copyPairs(entries);
        for (int i = 0; i < copy.size(); i++) {
            Rect rect = copy.get(i).first;
            if (rect == null) {
                continue;
            }
            int top = rect.top;
            int bottom = rect.bottom;
            int left = rect.left;
            int right = rect.right;
            rect.top = left;
            rect.bottom = right;
            rect.left = top;
            rect.right = bottom;
        }
        return copy;
    }

    public void clearClientConnected() {
        clientConnected = false;
    }

    public void onDirtyRect(Rect rect) {
        // Only the software scaler needs dirty rects; other scaling states ignore them.
        if (scalingState == ScalingState.ENABLED_SOFTWARE) {
            scaler.addDirtyRect(rect);
        }
    }

    /**
     * Maps the supplied context information into the logical viewport, adding a
     * full-screen background entry where the entries don't cover the viewport.
     */
    public final List<Pair<Rect, VncContextInformation>> editContextInformation(
            List<Pair<Rect, VncContextInformation>> entries, ViewportRects viewport) {
        // Null or empty input gives one full-viewport entry with EMPTY_CONTEXT_INFO. Otherwise
        // rects are transposed when more of them fit the rotated framebuffer, then scaled into
        // logical coordinates.
        if (entries != null && entries.size() != 0) {
            if (isPortraitBias(entries, viewport)) {
                entries = transposeRects(entries);
            }
            Rect emptyRect = new Rect();
            List<Pair<Rect, VncContextInformation>> edited = new ArrayList<>(entries.size());
            boolean hasFullScreenEntry = false;
            for (Pair<Rect, VncContextInformation> entry : entries) {
                Rect rect = entry.first;
                if (rect != null && !rect.equals(emptyRect)) {
                    edited.add(new Pair<>(scaleRect(rect, viewport), entry.second));
                    continue;
                }
                // A null or empty rect stands for the whole logical viewport, and such an entry
                // makes the list complete, so no background entry is added.
                edited.add(new Pair<>(viewport.logicalRect, entry.second));
                hasFullScreenEntry = true;
            }
            if (hasFullScreenEntry) {
                return edited;
            }
            // A leading entry with empty information that does not span the viewport is dropped
            // before coverage is measured, since the background entry added below takes its place.
            Pair<Rect, VncContextInformation> first = edited.get(0);
            if (!first.first.equals(viewport.logicalRect) && isEmptyContextInfo(first.second)) {
                edited = edited.subList(1, edited.size());
            }
            // Subtracts every entry from the viewport; if any area is left, a full-viewport
            // background entry with EMPTY_CONTEXT_INFO is placed first. Example: a single
            // 0,0,400,240 entry in an 800x480 viewport leaves area uncovered, so the result is the
            // background followed by that entry.
            Region region = new Region(viewport.logicalRect);
            for (Pair<Rect, VncContextInformation> entry : edited) {
                region.op(region, new Region(entry.first), Region.Op.DIFFERENCE);
            }
            if (region.isEmpty()) {
                return edited;
            }
            List<Pair<Rect, VncContextInformation>> withBackground = new ArrayList<>(edited.size() + 1);
            withBackground.add(new Pair<>(viewport.logicalRect, EMPTY_CONTEXT_INFO));
            withBackground.addAll(edited);
            return withBackground;
        }
        return Collections.singletonList(new Pair<>(viewport.logicalRect, EMPTY_CONTEXT_INFO));
    }

    /**
     * The native server's signature bytes.
     */
    public byte[] getServerIdentity() {
        return nativeServer.getServerSignature();
    }

    /**
     * A waiting viewport becomes active, and a request parked as PENDING is replayed now that a
     * control exists. highResolution is refreshed from the parked size and the state reset to
     * DISABLED so requestScaling starts fresh.
     */
    public void onPendingScaling() {
        // If there was a scaled viewport request made for this geometry, then use it.
        if (pendingViewport != null) {
            activeViewport = pendingViewport;
            pendingViewport = null;
        }

        if (scalingState == ScalingState.PENDING) {
            highResolution.set(requestedScaleWidth > 1280 && requestedScaleHeight > 720);
            scalingState = ScalingState.DISABLED;
            requestScaling(requestedScaleWidth, requestedScaleHeight, scaleVariableAspect);
        }
    }

    /**
     * Deprecated reason bits 1, 2, 4, 0x10, 0x20 and 0x100 are only checked for clients at version
     * 1.3 or later, and only logged. With asyncCallbacks the application decides; without them the
     * blocking is acknowledged automatically, and a failure there resets the connection.
     */
    public void onFramebufferBlocked(Rect rect, FramebufferBlockingNotification notification) {
        LOGGER.info("VncServerImpl.mlFramebufferBlockingNotificationReceivedCb");

        try {
            if (nativeServer.getClientVersion().isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
                int reason = notification.getBlockingReason();

                List<String> violations = new ArrayList<String>();
                if ((reason & 1) != 0) {
                    violations.add("Not Allowed Content Category");
                }
                if ((reason & 2) != 0) {
                    violations.add("Not Allowed Application Category");
                }
                if ((reason & 4) != 0) {
                    violations.add("Not Sufficient Content Trust Level");
                }
                if ((reason & 0x10) != 0) {
                    violations.add("Content Rules Not Followed");
                }
                if ((reason & 0x20) != 0) {
                    violations.add("Not Allowed Application ID");
                }
                if ((reason & 0x100) != 0) {
                    violations.add("UI Not In Focus");
                }

                if (!violations.isEmpty()) {
                    LOGGER.warning("Framebuffer Blocking Notification received with deprecated reason:");
                    for (String violation : violations) {
                        LOGGER.warning("    " + violation);
                    }
                }
            }
        } catch (CodedException e) {
            LOGGER.log(Level.SEVERE, "Unable to validate framebuffer blocking notification", e);
        }

        if (asyncCallbacks != null) {
            postCallback(new RectUpdateTask(this, rect, notification));
        } else {
            try {
                apiStateTracker.addFramebufferBlocking();
                handleBlockedFramebuffer(notification);
            } catch (CodedException e) {
                LOGGER.severe("Unable to handle framebuffer blocking notification automatically");
                resetConnection();
            }
        }
    }

    /**
     * Results for unknown runtime ids are logged and dropped.
     */
    public void notifyFeatureSet(int runtimeId, int result) {
        final FeatureMapping mapping = runtimeFeatureMap.get(runtimeId);
        if (mapping != null) {
            mapping.featureHandler.onResult(this, mapping.checkId, result);
        } else {
            LOGGER.severe("Failed to find mapping for feature check with runtime id: " + runtimeId);
        }
    }

    public void clearViewerH264Support() {
        viewerH264Supported = false;
    }

    /**
     * Closes the previous descriptor before storing the new one; passing null just closes the
     * current one.
     */
    public void setFramebufferFd(ParcelFileDescriptor fd) {
        ParcelFileDescriptor oldFd = framebufferFd;
        if (oldFd != null) {
            try {
                oldFd.close();
            } catch (IOException e) {
                LOGGER.severe("Failed to ParcelFileDescriptor");
            }
        }
        framebufferFd = fd;
    }

    /**
     * The screen listener is removed and every control listener given null before the error
     * callback is posted, so nothing keeps acting on the failed session.
     */
    public final void failConnection(final int error, Exception details) {
        releaseScreenStateListener();
        for (RemoteControlListener listener : remoteControlListeners) {
            listener.onControlUpdate(null);
        }
        postCallback(new ErrorCallback(this, error, details));
    }

    /**
     * Polls the RCS for orientation changes when it can't notify them asynchronously.
     */
    public void startRotationMonitor() {
        // Only controls that can't notify rotation asynchronously get a polling thread; others
        // report rotation through onDeviceInfoChanged.
        if (rotationMode == RotationMode.SYNCHRONOUS) {
            rotationMonitorThread = new Thread() {
                /** Synchronous orientation state. */
                public int lastDisplayOrientation = -1;

                // Compares displayOrientation with the previous poll; the first poll only records
                // it, and a difference raises a device info change. A failed read stops the thread
                // by clearing rotationMonitorThread.
                public final void pollOrientation() {
                    final RemoteControl rc = remoteControl;
                    if (rc == null) {
                        return;
                    }

                    RemoteControl.DeviceInfo dinfo;
                    try {
                        dinfo = rc.j();
                        if (dinfo == null) {
                            return;
                        }
                    } catch (RemoteControl.l | NullPointerException e) {
                        rotationMonitorThread = null;
                        return;
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Unexpected exception in rthread", e);
                        rotationMonitorThread = null;
                        return;
                    }
                    if (lastDisplayOrientation != -1 && dinfo.displayOrientation != lastDisplayOrientation) {
                        VncServerImpl.this.raiseDeviceInfoChanged();
                    }
                    lastDisplayOrientation = dinfo.displayOrientation;
                }

                @Override
                public void run() {
                    // Polls about every 10 ms until the control goes away, the field no longer
                    // refers to this thread, or stopRotationMonitor interrupts it.
                    while (remoteControl != null && rotationMonitorThread == this) {
                        pollOrientation();
                        try {
                            synchronized (this) {
                                wait(10L);
                            }
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
            };
            rotationMonitorThread.start();
        }
    }

    public void remapFramebuffer(RemoteControl.DeviceInfo deviceInfo)
            throws RemoteControl.e, RemoteControl.l, CodedException {
        // Control listeners hear about the control first. The framebuffer is then mapped with the
        // current pixel format, its geometry re-read, and accepted only if the last row fits both
        // the reported size and the mapped size.
        LOGGER.info("size: " + deviceInfo.fbWidth + "x" + deviceInfo.fbHeight +
                " orient: " + deviceInfo.displayOrientation +
                " pf: " + deviceInfo.fbPixelFormat);
        for (RemoteControlListener listener : remoteControlListeners) {
            listener.onControlAvailable(remoteControl);
        }

        int attempts = 0;
        RemoteControl.DeviceInfo info = deviceInfo;
        while (true) {
            attempts += 1;
            final RemoteControl.i configuration = remoteControl.k(info.fbPixelFormat, true);
            setFramebufferFd(configuration.a());
            final RemoteControl.DeviceInfo newInfo = remoteControl.j();
            final int bytesPerPixel = getBytesPerPixel(newInfo);
            final int format = getFrameBufferFormat(newInfo);
            final int stride = getFrameBufferStride(newInfo);
            final int width = getFrameBufferWidth(newInfo);
            final int height = getFrameBufferHeight(newInfo);
            final int fbSize = getFrameBufferSize(newInfo);
            final int mapped = configuration.b();

            LOGGER.info("frameBuffer dimensions: " + width + "x" + height +
                    " format: " + format + " bpp: " + bytesPerPixel + " stride: " + stride +
                    " size: " + fbSize + " mapped size: " + mapped);

            // Bytes up to the end of the last row: all rows but the last at full stride plus one
            // row of pixels. Example: 800x480 at 4 bytes with stride 3200 needs 479 * 3200 + 3200
            // = 1,536,000 bytes.
            final int required = (height - 1) * stride + (width * bytesPerPixel);
            boolean invalidDimensions = true;
            // Geometry that fits neither size counts as invalid; the mapping is retried once after
            // q() and the second failure gives code 107.
            if (required > fbSize) {
                LOGGER.severe("RCS reports an fb which doesn't fit");
            } else if (required <= mapped) {
                invalidDimensions = false;
            } else {
                LOGGER.severe("RCS reports an fb which doesn't fit mapped");
            }

            if (!invalidDimensions) {
                nativeServer.setFrameBuffer(width, height, bytesPerPixel, format, stride, mapped,
                        getFileDescriptor());
                framebufferSize = fbSize;
                // An active software scaler is re-initialised for the new framebuffer; if that
                // fails scaling becomes ENABLED_OFF and device info is raised again so the display
                // mode is recomputed without it.
                if (scalingState == ScalingState.ENABLED_SOFTWARE && !scaler.initialize(newInfo)) {
                    LOGGER.severe("Failed to update software scaler on remap");
                    scalingState = ScalingState.ENABLED_OFF;
                    raiseDeviceInfoChanged();
                }
                applyDisplayMode(newInfo);
                return;
            }
            if (attempts >= 2) {
                throw new CodedException(107);
            }
            remoteControl.q();
            info = newInfo;
        }
    }

    /**
     * updateDisplayMode runs under the nativeServer monitor; feature listeners are told
     * afterwards, outside it, and only when lastOrientation changed.
     */
    public void applyDisplayMode(RemoteControl.DeviceInfo deviceInfo)
            throws RemoteControl.e, RemoteControl.l, CodedException {
        int oldOrientation;
        int newOrientation;

        synchronized (nativeServer) {
            oldOrientation = lastOrientation;
            updateDisplayMode(deviceInfo);
            newOrientation = lastOrientation;
        }

        if (newOrientation != oldOrientation) {
            for (ContextSource listener : featureListeners) {
                listener.onOrientationChanged(newOrientation);
            }
        }
    }

    /**
     * Lets code that must not block here, such as processScalingRequest, reset the connection
     * later on the handler; after destroy it does nothing.
     */
    public void postResetConnection() {
        final Handler handler = asyncHandlerRef.get();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    VncServerImpl.this.resetConnection();
                }
            });
        }
    }

    /**
     * Deprecated reason bits 1, 2 and 4 are only logged for clients at version 1.3 or later;
     * without asyncCallbacks nothing else happens.
     */
    public void onAudioBlocked(VncAudioBlockingNotification notif) {
        LOGGER.info("VncServerImpl.mlAudioBlockingNotificationReceivedCb");

        try {
            if (nativeServer.getClientVersion().isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
                int reason = notif.getReason();

                List<String> violations = new ArrayList<String>();
                if ((reason & 1) != 0) {
                    violations.add("Not Allowed Application Category");
                }
                if ((reason & 2) != 0) {
                    violations.add("Not Sufficient Application Trust Level");
                }
                if ((reason & 4) != 0) {
                    violations.add("Not Allowed Application ID");
                }

                if (!violations.isEmpty()) {
                    LOGGER.warning("Audio Blocking Notification received with deprecated reason:");
                    for (String violation : violations) {
                        LOGGER.warning("    " + violation);
                    }
                }
            }
        } catch (CodedException e) {
            LOGGER.log(Level.SEVERE, "Unable to validate audio blocking notification", e);
        }

        // Post asynchronous update for the audio blocking notification.
        if (asyncCallbacks != null) {
            postCallback(new SingleUpdateTask(this, notif));
        }
    }

    /**
     * Synchronized like postCallback and cancelCallbacks so the list is never changed while being
     * walked.
     */
    public synchronized void removeCallback(PostedCallback task) {
        pendingCallbacks.remove(task);
    }

    /**
     * Clears the field first so the loop exits at its next check even if the interrupt lands
     * between checks.
     */
    public void stopRotationMonitor() {
        Thread thread = rotationMonitorThread;
        rotationMonitorThread = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * The client's display size becomes a variable-aspect scaling request, and an active encoder
     * restarts for it. The event configuration is adjusted with the input handler's event support,
     * or null without a control, then handed to the application or, without asyncCallbacks, sent
     * at once from state 52.
     */
    public void onClientDisplayConfig(ClientDisplayConfiguration clientConfig, ServerEventConfiguration eventConfig) {
        LOGGER.info("VncServerImpl.mlClientDisplayConfigurationReceivedCb");
        int width = clientConfig.getWidth();
        int height = clientConfig.getHeight();
        highResolution.set(width > 1280 && height > 720);
        requestScaling(width, height, true);
        H264FrameEncoder encoder = h264Encoder.get();
        if (encoder != null) {
            encoder.requestRestart();
        }
        RemoteInputHandler inputHandler = remoteInputHandler;
        ServerEventConfiguration adjustedConfig = KeyMapper.withLocaleAndAlpha(eventConfig,
                inputHandler != null ? Integer.valueOf(inputHandler.getEventSupport()) : null);
        try {
            if (nativeServer.getClientVersion().isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
                DisplayConfigValidator.warnDeprecated(clientConfig);
            }
        } catch (CodedException e) {
            LOGGER.severe("Unable to validate client display configuration because " + e.toString());
        }
        if (asyncCallbacks != null) {
            postCallback(new InputApplyTask(this, adjustedConfig, clientConfig));
        } else if (adjustedConfig != null) {
            protocolState = 52;
            try {
                sendServerEventConfig(adjustedConfig);
            } catch (CodedException e) {
                LOGGER.severe("Unable to progress to sending server event configuration because " + e.toString());
            }
        }
    }

    /**
     * Moves to state 12 first, which is what lets setContextInformation below send to the native
     * server. Key mapping is posted to the application or applied directly, then initial context
     * information is sent, creating default information when none was submitted.
     */
    public void onClientEventConfig(ClientEventConfiguration config) {
        LOGGER.info("VncServerImpl.mlClientEventConfigurationReceivedCb");
        protocolState = 12;

        try {
            if (nativeServer.getClientVersion().isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
                int deprecatedBits = config.getDeprecatedKeyBits();
                // The low four bits of the deprecated key field are the ones warned about.
                if ((deprecatedBits & 0xF) != 0) {
                    LOGGER.warning("Client has sent client event configuration with deprecated key " +
                            "support bits set: " + String.format(Locale.US, "0x%08x", deprecatedBits));
                    LOGGER.warning("The following bits are deprecated: " +
                            String.format(Locale.US, "0x%08x", 0xF));
                }

                // Without pointer bit 1 the client is expected to declare all knob keys in 0x8b
                // and device key 0x1000; missing ones are only logged.
                boolean pointerSupported = (config.getPointerBits() & 1) != 0;
                if (!pointerSupported) {
                    int supportedKnobKeys = config.getKnobKeys();
                    int knobKeyFlags = 0x8b;
                    if ((supportedKnobKeys & knobKeyFlags) != knobKeyFlags) {
                        LOGGER.warning("Client does not support pointer events, but has not " +
                                "indicated support for the required knob keys");
                        LOGGER.warning("Required keys: " + String.format(Locale.US, "0x%08x",
                                knobKeyFlags) + ", Provided keys: " +
                                String.format(Locale.US, "0x%08x", supportedKnobKeys));
                    }

                    int supportedDeviceKeys = config.getDeviceKeys();
                    int deviceKeyFlags = 0x1000;
                    if ((supportedDeviceKeys & deviceKeyFlags) != deviceKeyFlags) {
                        LOGGER.warning("Client does not support pointer events, but has not " +
                                "indicated support for the required device keys");
                        LOGGER.warning("Required keys: " + String.format(Locale.US, "0x%08x",
                                deviceKeyFlags) + ", Provided keys: " +
                                String.format(Locale.US, "0x%08x", supportedDeviceKeys));
                    }
                }
            }
        } catch (CodedException e) {
            LOGGER.log(Level.SEVERE, "Unable to validate event display configuration", e);
        }

        KeyMapper mapper = keyMapper;
        if (mapper == null) {
            LOGGER.log(Level.SEVERE, "MirrorLink Event Manager is not initialized");
        } else {
            Map<Integer, Integer> mappings = mapper.buildRemappedKeys(config);

            // Send event mapping request asynchronously and let user know of config
            if (asyncCallbacks != null) {
                // Without asyncCallbacks the mapping is only applied when bit 0x8 of the
                // deprecated key field is set.
                postCallback(new MapApplyTask(this, config, mappings));
            } else {
                try {
                    if ((config.getDeprecatedKeyBits() & 0x8) != 0) {
                        sendEventMapping(mappings);
                    }
                } catch (CodedException e) {
                    LOGGER.severe("Unable to set default event mapping because " + e.toString());
                }
            }
        }

        // Resubmitting the stored source re-edits it against the current viewport, which scaling
        // may have changed.
        ContextInfoState ci = contextInfo;
        try {
            LOGGER.info("Preparing to send initial CI");
            if (ci == null) {
                LOGGER.info("No CI yet - making some");
                submitContextInformation(null);
            } else {
                LOGGER.info("Resubmitting CI for scaling");
                submitContextInformation(ci.sourceContext);
            }
            ci = contextInfo;
            LOGGER.info("About to pass in CI: " + ci.editedContext.toString());
            nativeServer.setMlContextInformation(ci.editedContext);
        } catch (CodedException e) {
            LOGGER.severe("Unable to set initial context information - attempt to proceed");
            LOGGER.severe("Context information was: " + ci.editedContext.toString());
        }
    }

    public void postListening(String address) {
        postCallback(new StringCallback(this, address));
    }

    /**
     * Removes every pending task from the handler and starts a new list; a task already running is
     * unaffected.
     */
    public synchronized void cancelCallbacks() {
        Handler handler = asyncHandlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not reclaiming callbacks due to null handler");
            return;
        }
        for (PostedCallback task : pendingCallbacks) {
            handler.removeCallbacks(task);
        }
        pendingCallbacks = new ArrayList<>();
    }

    /**
     * Nothing is sent before a key is set.
     */
    public void sendServerKey() {
        byte[] key = serverKey;
        if (key != null) {
            nativeServer.setSessionKey(key);
        }
    }

    /**
     * The reply starts from the client's supported features with bits 0xc replaced. Example:
     * supported 0x10000000 with the screen off or locked gives 0x1000000C, otherwise 0x10000008.
     * For servers before 1.3, bits 0x30 are also replaced by 48 when screenOn is false or 32 when
     * true.
     */
    public void onDeviceStatusRequest(DeviceStatus deviceStatus, DeviceStatus supportedStatus) {
        LOGGER.info("VncServerImpl.mlDeviceStatusSendRequiredCb");

        int statusFlags = (supportedStatus.getFeatures() & ~0xc) |
                (screenMonitor.isScreenOffOrLocked() ? 12 : 8);

        try {
            ProtocolVersion version = nativeServer.getServerVersion();
            if (!version.isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
                // Key lock state may only be reported in legacy revisions
                statusFlags &= ~0x30;
                statusFlags |= !screenOn ? 48 : 32;
            }

            // The client's own request is only compared against deprecated field values and
            // logged; it does not change the reply.
            if (nativeServer.getClientVersion().isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
                int features = deviceStatus.getFeatures();

                int deviceLock = features & 0xc;
                int screenSaver = features & 0x30;
                int orientation = features & 0x18000000;
                int rotation = features & 0x7000000;

                List<String> violations = new ArrayList<String>();
                if ((features & 3) != 0) {
                    violations.add("Key lock should be set to ignore");
                }
                if (deviceLock != 0) {
                    violations.add("Device lock should be set to ignore");
                }
                if (screenSaver != 0) {
                    violations.add("Screensaver should be set to ignore");
                }
                if (orientation != 0x10000000) {
                    violations.add("Orientation should be set to landscape");
                }
                if (rotation != 0x4000000 && rotation != 0) {
                    violations.add("Framebuffer rotation should be set to ignore or 0 degrees");
                }

                if (!violations.isEmpty()) {
                    LOGGER.warning("Client has sent device status request with deprecated " +
                            "fields set: ");
                    for (String violation : violations) {
                        LOGGER.warning("    " + violation);
                    }
                }
            }
        } catch (CodedException e) {
            LOGGER.log(Level.SEVERE, "Unable to ascertain ML server version", e);
        }

        // Send device status reply asynchronously.
        DeviceStatus response = new DeviceStatus(statusFlags);
        // With asyncCallbacks the application sees request and proposed reply and answers itself;
        // otherwise the reply is sent at once.
        if (asyncCallbacks != null) {
            postCallback(new PairUpdateTask(this, deviceStatus, response));
        } else {
            try {
                sendDeviceStatusReply(response);
            } catch (CodedException e) {
                LOGGER.severe("Unable to send default device status reply");
            }
        }
    }

    /**
     * Pauses or resumes the native server; called from the screen receiver's posted work.
     */
    public void setScreenOff(boolean screenOff) {
        nativeServer.setPaused(screenOff);
    }

    /**
     * Marks the client connected, uses a passthrough codec until completeServerSetup picks
     * another, and registers a screen listener that resends device status. The server display
     * configuration gets bit 8 added and is handed to the application or sent from state 50.
     */
    public void onConnectionReceived(VncDisplayConfiguration config) {
        LOGGER.info("VncServerImpl.mlConnectionReceivedCb");
        clientConnected = true;

        messageCodec = new PassthroughCodec();
        ServiceBase service = serviceBase;
        if (service != null) {
            service.setTracking(trackingEnabled);
        }

        releaseScreenStateListener();

        ScreenStateMonitor.Listener listener = screenStateListener = new ScreenStateMonitor.Listener() {
            @Override
            public void onScreenStateChanged(boolean offOrLocked) {
                try {
                    flushDeviceStatus();
                } catch (CodedException e) {
                    LOGGER.log(Level.SEVERE, "Failed to notify of kgv change", e);
                }
            }
        };
        screenMonitor.addListener(listener);
        // 8 is one of the two framebuffer configuration values sendServerDisplayConfig accepts for
        // 1.3 configurations.
        VncDisplayConfiguration serverConfig = new VncDisplayConfiguration(config.getServerMajorVersion(),
                config.getServerMinorVersion(), config.getFramebufferConfiguration() | 8,
                config.getRelativePixelWidth(), config.getRelativePixelHeight(), config.getPixelFormatSupport());
        remoteInputHandler.setEnabled(true);
        if (asyncCallbacks != null) {
            postCallback(new ConfigUpdateTask(this, serverConfig));
        } else {
            try {
                protocolState = 50;
                sendServerDisplayConfig(serverConfig);
            } catch (CodedException e) {
                LOGGER.severe("Unable to progress to sending server display configuration because " +
                        e.toString());
            }
        }

        // If the display was portrait when the client connected, handleOrientationChange blocks
        // the framebuffer on this initial pass and the display mode is reapplied with rotation
        // advanced one step modulo 4; for example rotation 3 is sent as 0.
        try {
            RemoteControl.DeviceInfo deviceInfo = remoteControl.j();

            int deviceOrientation = deviceInfo.displayOrientation;
            int displayOrientation = deviceOrientation;
            if (isScalingEnabled() && requestedOrientation != -1) {
                displayOrientation = requestedOrientation;
            }

            if (handleOrientationChange(displayOrientation, deviceOrientation, true)) {
                int stride = getFrameBufferStride(deviceInfo);
                int fbWidth = getFrameBufferWidth(deviceInfo);
                int fbHeight = getFrameBufferHeight(deviceInfo);
                int rotation = getFrameBufferRotation(deviceInfo);

                // The display is blanked due to portrait orientation while the transport was not connected,
                // have to set the client display mode again to landscape orientation as the transport gets
                // connected now.
                if (isScalingEnabled() && requestedRotation != -1) {
                    rotation = requestedRotation;
                }

                LOGGER.severe("Setting display mode back to landscape (" + fbHeight + "," + fbWidth + ")");
                nativeServer.displayModeUpdated(
                        (rotation + 1) % 4,
                        fbWidth,
                        fbHeight,
                        stride);
            }
        } catch (CodedException e) {
            LOGGER.log(Level.SEVERE, "Failed to trigger framebuffer blocking notification", e);
        } catch (RemoteControl.l e) {
            LOGGER.log(Level.SEVERE, "Failed to get device info from RCS", e);
        }
    }

    /**
     * Text is decoded with the current codec and handed to ServiceBase; undecodable data is
     * ignored.
     */
    public void onClipboardReceived(byte[] data) {
        TextCodec codec = messageCodec;
        if (codec != null && serviceBase != null) {
            String text = codec.decode(data);
            if (text != null) {
                serviceBase.setClipboardText(text);
            }
        }
    }

    /**
     * Returns the size to scale to, choosing a default when the viewer supports H.264
     * but hasn't requested server-side scaling.
     */
    public final ScaledSize queryScaledSize(RemoteControl.DeviceInfo deviceInfo) {
        // A default applies only when the viewer decodes H.264, an encoder is registered and no
        // size was requested: the display-oriented framebuffer size capped at 1920x1080. Example:
        // 1440x2560 at orientation 1 becomes 2560x1440, capped to 1920x1080. Otherwise the stored
        // request is returned, possibly 0x0.
        if (viewerH264Supported && h264Encoder.get() != null
                && (requestedScaleWidth == 0 || requestedScaleHeight == 0)) {
            boolean rotated = (deviceInfo.displayOrientation & 1) == 1;
            int width = rotated ? deviceInfo.fbHeight : deviceInfo.fbWidth;
            int height = rotated ? deviceInfo.fbWidth : deviceInfo.fbHeight;
            if (width >= 1920) {
                width = 1920;
            }
            if (height >= 1080) {
                height = 1080;
            }
            LOGGER.info(String.format(Locale.US,
                    "Server-side scaling not requested, set scale size to width: %d and height: %d",
                    width, height));
            return new ScaledSize(width, height);
        }
        return new ScaledSize(requestedScaleWidth, requestedScaleHeight);
    }

    /**
     * Nothing is sent before a name is set.
     */
    public void sendDeviceName() {
        String name = deviceName;
        if (name != null) {
            nativeServer.setDeviceName(name);
        }
    }

    /**
     * startConnection expects to be called with the native mutex held.
     */
    public void startConnection(ConnectionRequest params, String type) {
        // Creates the bearer connection, makes it the native buffer listener, resets blanking and
        // reports listening (state 3) or connecting (state 4). An H.264 encoder is attached before
        // the connection starts, and coded failures go to failConnection instead of being thrown.
        synchronized (nativeServer) {
            LOGGER.info("Starting connection of type: " + type);
            try {
                BearerConnection bearerConnection;
                // An unknown bearer type gives code 50; anything other than a CodedException
                // thrown by the bearer is wrapped as code 102.
                try {
                    Bearer bearer = bearerRegistry.getBearer(type);
                    if (bearer == null) {
                        throw new CodedException(50);
                    }
                    bearerConnection = bearer.createConnection(params, this);
                } catch (CodedException e) {
                    throw e;
                } catch (Throwable e) {
                    throw new CodedException(102, new UndeclaredThrowableException(e, "Throwable from bearer"));
                }

                if (bearerConnection == null) {
                    LOGGER.severe("Bearer returned null connection");
                    throw new CodedException(20);
                }
                Connection connection = activeConnection = new Connection(bearerConnection, this, nativeServer);
                nativeServer.setBufferListener(connection);

                screenBlanked = false;
                blankedFrameCount = 0;

                String desc = bearerConnection.getDescription();
                if (desc != null) {
                    LOGGER.info("Listening on " + desc);
                    protocolState = 3;
                    postListening(desc);
                } else {
                    String label = bearerConnection.getLabel();
                    LOGGER.info(label != null ? "Connecting to " + label : "Connecting");
                    protocolState = 4;
                    postConnecting();
                }

                String info;
                H264FrameEncoder encoder = h264Encoder.get();
                if (encoder != null) {
                    nativeServer.addExternalEncoder(encoder);
                    info = "H.264 support will be enabled for the VNC Automotive connection.";
                } else {
                    info = "H.264 support will be disabled for the VNC Automotive connection.";
                }
                LOGGER.info(info);
                activeConnection.start();
            } catch (CodedException e) {
                handleVncException(e);
            }
        }
    }

    /**
     * Moves to state 8, the only state setAuthenticationResult accepts, before handing the
     * credentials to the application.
     */
    public void onCredentialsReceived(byte[] username, byte[] password) {
        setProtocolState(8);
        postCallback(new StringPairCallback(this, username, password));
    }

    public void postConnecting() {
        postCallback(new ConnectingCallback(this));
    }

    /**
     * Passes clientLandscape and clientRotation to the native server.
     */
    public void applyCapabilityFlags() {
        nativeServer.setCapabilityFlag(clientLandscape, clientRotation);
    }

    /**
     * The task is recorded before posting so cancelCallbacks can withdraw it; PostedCallback.run
     * removes it again. After destroy nothing is posted.
     */
    public synchronized void postCallback(PostedCallback task) {
        Handler handler = asyncHandlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not posting callback due to null handler");
            return;
        }
        pendingCallbacks.add(task);
        handler.post(task);
    }

    /**
     * An unknown runtime id is logged and treated as allowed.
     */
    public boolean checkRemoteFeature(int runtimeId) {
        FeatureMapping mapping = runtimeFeatureMap.get(runtimeId);
        if (mapping != null) {
            return mapping.featureHandler.isAllowed(this, mapping.checkId);
        }
        LOGGER.severe("Failed to find mapping for feature check with runtime id: " + runtimeId);
        return true;
    }

    /**
     * Returns 0 in every case; a failure aborts the active connection instead. RFB major version 3
     * gets a Latin-1 codec and later versions a session codec, after which tracking is reapplied
     * to ServiceBase.
     */
    public int completeServerSetup() {
        try {
            activeConnection.completeSetup();
            nativeServer.sendServerInitMessage();
            if (nativeServer.getMajorRfbVersion() == 3) {
                messageCodec = new Latin1Converter();
            } else {
                messageCodec = new SessionTextCodec();
                ServiceBase service = serviceBase;
                if (service != null) {
                    service.setTracking(trackingEnabled);
                }
            }
        } catch (CodedException e) {
            LOGGER.severe("completeServerSetup failed with error " + e.getMessage()
                    + ", reset VNC Automotive connection");
            activeConnection.abort(e);
        }
        return 0;
    }

    /**
     * With the text channel off no ServiceBase exists, so clipboard handlers return early.
     */
    public void createTransport() {
        if (textChannelEnabled) {
            serviceBase = ServiceBase.create(this, context);
        }
    }

    /**
     * Blanks the screen while the device or the scaled display is in portrait orientation.
     *
     * @return true if the display is blanked
     */
    public final boolean handleOrientationChange(int displayOrientation, int deviceOrientation, boolean initial)
            throws CodedException {
        // Acts only while a client is connected and portrait blanking is on; portrait means the
        // device or the displayed orientation is portrait. On the first pass of a connection the
        // framebuffer is blocked with reason 1024 instead of blanked; later an active H.264
        // encoder locks rotation while other paths blank, and the fallback timer starts. Returning
        // to landscape undoes all of it.
        if (clientConnected && portraitBlankingEnabled) {
            boolean devicePortrait = isOrientationPortrait(deviceOrientation);
            boolean displayPortrait = isOrientationPortrait(displayOrientation);
            boolean portrait = devicePortrait || displayPortrait;
            LOGGER.info("The device display orientation: " + (devicePortrait ? "portrait, " : "landscape, ")
                    + "the scaled display orientation: " + (displayPortrait ? "portrait." : "landscape."));
            H264FrameEncoder encoder = h264Encoder.get();
            if (portrait) {
                if (!screenBlanked) {
                    screenBlanked = true;
                    if (initial) {
                        LOGGER.info("Portrait orientation in the beginning of VNC Automotive connection, treat it as being blocked by the client.");
                        nativeServer.triggerFrameBufferBlocking(new FramebufferBlockingNotification(0, 1024));
                        return true;
                    }
                    // With H.264 selected the raw framebuffer is not blanked here;
                    // countBlankedFrame blanks it once the encoder's buffered frames have gone
                    // out.
                    if (encoder != null && encoder.isSelected()) {
                        LOGGER.info("Screen is blanked because of portrait orientation.");
                        nativeServer.setRotationLocked(true);
                        blankedFrameCount = 0;
                    } else {
                        LOGGER.info("Screen is blanked because of portrait orientation.");
                        nativeServer.setBlanked(true);
                    }
                    startOrientationTimer();
                }
                return true;
            }
            if (screenBlanked) {
                LOGGER.info("Screen is unblanked because orientation is changed back to landscape.");
                cancelOrientationTimer();
                screenBlanked = false;
                nativeServer.setRotationLocked(false);
                nativeServer.setBlanked(false);
                blankedFrameCount = 0;
            }
        }
        return false;
    }

    /**
     * Release transport-specific handlers, the bearer may need to call this
     * explicitly when shutting down.
     */
    public void releaseTransport() {
        // Stops the transport at most once; later calls find null.
        ServiceBase service = serviceBase;
        if (service != null) {
            service.stop();
            serviceBase = null;
        }
    }

    /**
     * Derives a target size, checks it with the encoder, converts it to the framebuffer's rotation
     * and asks the control to scale. A size that is not smaller than the framebuffer is sent as
     * 0x0, and when the control can't scale the software scaler is tried.
     */
    public final void processScalingRequest(RemoteControl.DeviceInfo deviceInfo) {
        LOGGER.info("Processing scaling request. DeviceInfo: " +
                " fbWidth=" + deviceInfo.fbWidth +
                " fbHeight=" + deviceInfo.fbHeight +
                " displayOrientation=" + deviceInfo.displayOrientation +
                " frameBufferWidth=" + deviceInfo.frameBufferWidth +
                " frameBufferHeight=" + deviceInfo.frameBufferHeight +
                " frameBufferRotation=" + deviceInfo.frameBufferRotation);

        ScaledSize clientRes = queryScaledSize(deviceInfo);

        if (clientRes.getWidth() == 0 || clientRes.getHeight() == 0) {
            LOGGER.info("Scaling size is not set, ignoring the scaling request.");
            return;
        }

        final int maxWidth = clientRes.getWidth();
        final int maxHeight = clientRes.getHeight();
        // The dimensions of the underlying framebuffer, depending on the view's orientation.
        int rsX;
        int rsY;
        // Odd display orientations swap width and height, so rsX and rsY follow the displayed
        // orientation.
        if (((deviceInfo.displayOrientation) & 1) == 1) {
            rsX = deviceInfo.fbHeight;
            rsY = deviceInfo.fbWidth;
        } else {
            rsX = deviceInfo.fbWidth;
            rsY = deviceInfo.fbHeight;
        }

        if (!scaleVariableAspect) {
            LOGGER.info("The Server-side scaling with a variable aspect ratio is not supported");
        }

        // Keep the framebuffer aspect ratio within the requested bounds.
        int clientWidth = (maxHeight * rsX + rsY / 2) / rsY;
        int clientHeight;
        // The width is fitted to maxHeight with rounding; if too wide, the height is fitted to
        // maxWidth instead. Example: bounds 800x480 and a 1920x1080 source give width (480*1920 +
        // 540)/1080 = 853, which exceeds 800, so height becomes (800*1080 + 960)/1920 = 450,
        // giving 800x450.
        if (clientWidth > maxWidth) {
            clientWidth = maxWidth;
            clientHeight = (maxWidth * rsY + rsX / 2) / rsX;
        } else {
            clientHeight = maxHeight;
        }

        H264FrameEncoder encoder = h264Encoder.get();
        // Check with the viewer and the encoder whether the target resolution (frame
        // size) is supported for the H.264 encoding. If not, select a suitable one.
        if (encoder == null) {
            LOGGER.info("Not checking H.264 encoder support as server does not support H.264");
        } else if (viewerH264Supported) {
            // The width and height of the frame should be even so that the H.264 encoder could
            // work correctly.
            clientWidth = clientWidth - clientWidth % 2;
            // As with the width, odd sizes lose one pixel: 853 becomes 852.
            clientHeight = clientHeight - clientHeight % 2;
            LOGGER.info("Rounded size for scaling: " + clientWidth + "x" + clientHeight);
            LOGGER.info("Checking H.264 encoder support");
            try {
                // A rejected size asks the encoder for an alternative at level 41 for
                // high-resolution requests or 31 otherwise, baseline profile; a null alternative
                // keeps the rounded size. Runtime failures reset the connection later through
                // postResetConnection.
                if (!encoder.setMode(1211250228, clientWidth, clientHeight)) {
                    LOGGER.info(String.format(Locale.US,
                            "External encoder doesn't support resolution %dx%d",
                            clientWidth, clientHeight));

                    ScaledSize resolution = encoder.createEncoderConfig(clientWidth,
                            clientHeight,
                            isLargeResolution() ? 41 : 31,
                            CodecProfileLevel.AVCProfileBaseline);
                    if (resolution != null) {
                        clientWidth = resolution.getWidth();
                        clientHeight = resolution.getHeight();
                        LOGGER.info(String.format(Locale.US,
                                "Choosing new resolution %dx%d for encoder", clientWidth, clientHeight));
                    }
                }
            } catch (RuntimeException ex) {
                LOGGER.log(Level.SEVERE, "Got exception when selecting resolution", ex);
                postResetConnection();
            }
        } else {
            LOGGER.info("Not checking H.264 encoder support as viewer does not support H.264");
        }

        // The dimensions sent to the RCS depend on the framebuffer rotation.
        int scaledWidth;
        int scaledHeight;
        // With odd framebuffer rotation the request and rsX and rsY are swapped into framebuffer
        // orientation.
        if ((getFrameBufferRotation(deviceInfo) & 1) == 1) {
            int tmp = rsY;
            rsY = rsX;
            rsX = tmp;
            scaledWidth = clientHeight;
            scaledHeight = clientWidth;
        } else {
            scaledWidth = clientWidth;
            scaledHeight = clientHeight;
        }

        // Captured so updateDisplayMode keeps reporting the orientation and rotation this size was
        // computed for.
        requestedOrientation = deviceInfo.displayOrientation;
        requestedRotation = getFrameBufferRotation(deviceInfo);
        // Only a strictly smaller size within the framebuffer scales. 0x0 switches scaling off if
        // it was on; an equal or larger size becomes ENABLED_OFF and 0x0 is sent instead.
        if (scaledWidth <= rsX && scaledHeight <= rsY && (scaledWidth != rsX || scaledHeight != rsY)) {
            if (scaledWidth == 0 && scaledHeight == 0) {
                if (scalingState == ScalingState.DISABLED) {
                    return;
                }
                LOGGER.info("Disabling scaling as requested by viewer");
                scalingState = ScalingState.DISABLED;
                scaler.releaseBuffers();
            } else {
                LOGGER.info(String.format(Locale.US, "Scaled dimensions: %d width, %d height",
                        scaledWidth, scaledHeight));
                scalingState = ScalingState.ENABLED_ON;
            }
        } else {
            LOGGER.severe("Scaled dimensions disallowed: (" + scaledWidth + ", " +
                    scaledHeight + ") > (" + rsX + ", " + rsY + ")");

            scalingState = ScalingState.ENABLED_OFF;
            scaler.releaseBuffers();
            scaledWidth = 0;
            scaledHeight = 0;
        }

        Bundle scaledResult = null;
        try {
            scaledResult = requestServerSideScaling(scaledWidth, scaledHeight);
        } catch (RemoteControl.l e) {
            LOGGER.info("Failed to process scaling request as RCS appears to have exited");
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Unexpected exception from RCS", e);
        }

        // Null means the control gave no reply or no control exists; software scaling is tried
        // with the same size.
        if (scaledResult == null) {
            LOGGER.info("RCS didn't understand scaling request");
            fallbackToSoftwareScaling(deviceInfo, scaledWidth, scaledHeight);
            return;
        }

        final int err = scaledResult.getInt("err");

        LOGGER.info(String.format(Locale.US, "RCS response to scaling request was: %d", err));

        // A non-zero err cancels any non-zero hardware request before falling back to software
        // scaling.
        if (err != 0) {
            if (scaledWidth != 0 || scaledHeight != 0) {
                try {
                    scaledResult = abortScalingRequest();
                } catch (RemoteControl.l e) {
                    LOGGER.info("Failed to abort scaling request as RCS appears to have exited");
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Unexpected exception from RCS on abort", e);
                }

                if (scaledResult == null) {
                    LOGGER.info("RCS didn't understand abort scaling request");
                } else if (scaledResult.getInt("err") != 0) {
                    LOGGER.info("RCS failed to abort scaling request: " + scaledResult.getInt("err"));
                }
            }

            fallbackToSoftwareScaling(deviceInfo, scaledWidth, scaledHeight);
        }
    }

    /**
     * Status 1 with releaseRequested makes waitForRemoteControl report code 3 without trying
     * another control; notifyAll wakes it.
     */
    public void releaseRemoteControl() {
        synchronized (stateLock) {
            connectionStatus = 1;
            releaseRequested = true;
            stateLock.notifyAll();
        }
    }

    public final void handleVncException(final CodedException e) {
        LOGGER.severe("Caught VncException");
        failConnection(e.code, e);
    }

    /**
     * Only acts while a framebuffer is mapped. q() is called under stateLock with its failures
     * ignored or logged, and the descriptor is closed afterwards.
     */
    public void releaseFramebuffer() {
        if (getFileDescriptor() != null) {
            synchronized (stateLock) {
                RemoteControl control = remoteControl;
                if (control != null) {
                    try {
                        control.q();
                    } catch (IllegalStateException | RemoteControl.l e) {
                        // The RCS can exit at the instant it is asked to clean up.
                    } catch (Throwable e) {
                        LOGGER.log(Level.SEVERE, "Unknown exception when attempting to release framebuffer", e);
                    }
                }
            }
            setFramebufferFd(null);
        }
    }

    public void notifyControlUpdate(ControlUpdate update) {
        for (RemoteControlListener listener : remoteControlListeners) {
            listener.onControlUpdate(update);
        }
    }

    public void onTearDown() {
        LOGGER.info("connection tearing down starts");
        tearingDown.set(true);
    }

    /**
     * Keeps the control when enableRemoteControl was requested, forgetting only the cached device
     * rect. Otherwise component handlers are told first, the control gets p(), and the generation
     * bump makes its late callbacks stale; the iterator then restarts at the top of
     * RCS_PRIORITY_ORDER.
     */
    public void releaseRemoteControlStub() {
        synchronized (stateLock) {
            if (remoteControl != null) {
                if (rcsEnableRequested) {
                    cachedDeviceRect = null;
                    return;
                }
                for (ContextReporter reporter : componentHandlers) {
                    reporter.onRemoteControlReleased();
                }
                try {
                    remoteControl.p();
                } catch (IllegalStateException e) {
                    // Happens if the RCS shuts down.
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Unexpected error in release", e);
                }
                cachedDeviceRect = null;
                remoteControl = null;
                rcsGeneration.incrementAndGet();
                remoteControlStarted = false;
            }
            rcsIterator = RCS_PRIORITY_ORDER.iterator();
        }
    }

    /**
     * Nothing is posted without eventCallbacks.
     */
    public void postCustomRequest(String path, Bundle bundle) {
        if (eventCallbacks != null) {
            postCallback(new BundleCallback(this, path, bundle));
        }
    }

    /**
     * Remaps first if the framebuffer grew. Uses the software scaler's size when active and the
     * captured orientation and rotation while scaling is enabled; the mode reaches the native
     * server only when not blanked. Geometry changes re-run processScalingRequest, and if that
     * changes rotation or scaling state the method stops after raising device info, leaving the
     * next call to apply it.
     */
    public final void updateDisplayMode(final RemoteControl.DeviceInfo deviceInfo)
            throws RemoteControl.e, RemoteControl.l, CodedException {
        LOGGER.info("displayModeUpdated");
        if (getFrameBufferSize(deviceInfo) > framebufferSize) {
            remapFramebuffer(deviceInfo);
        }

        int stride = getFrameBufferStride(deviceInfo);
        int width = getFrameBufferWidth(deviceInfo);
        int height = getFrameBufferHeight(deviceInfo);

        final ScalingState oldScalingState = scalingState;
        if (oldScalingState == ScalingState.ENABLED_SOFTWARE) {
            width = scaler.getScaledWidth();
            height = scaler.getScaledHeight();
            stride = scaler.getScaledStride();
        }

        final int deviceOrientation = deviceInfo.displayOrientation;
        final int deviceRotation = getFrameBufferRotation(deviceInfo);

        int mlOrientation = deviceOrientation;
        if (isScalingEnabled() && requestedOrientation != -1) {
            mlOrientation = requestedOrientation;
        }

        int mlRotation = deviceRotation;
        if (isScalingEnabled() && requestedRotation != -1) {
            mlRotation = requestedRotation;
        }

        // Odd orientation or rotation is treated as a swapped axis in these two flags.
        boolean vncLandscape = (mlOrientation & 0x01) == 0x01;
        boolean mlLandscape = (mlRotation & 0x01) == 0x01;

        boolean blanked = handleOrientationChange(mlOrientation, deviceOrientation, false);

        if (!blanked) {
            nativeServer.displayModeUpdated(mlRotation, width, height, stride);
        }

        // With odd rotation the logical rect swaps width and height; framebufferRect is built the
        // same way from the raw fb size and orientation, and together they form the viewport for
        // context information.
        final Rect logicalRect = mlLandscape ? new Rect(0, 0, height, width) :
                new Rect(0, 0, width, height);
        final Rect framebufferRect = vncLandscape ? new Rect(0, 0, deviceInfo.fbHeight, deviceInfo.fbWidth) :
                new Rect(0, 0, deviceInfo.fbWidth, deviceInfo.fbHeight);

        // Pointer scaling is set up natively only when scaling is enabled and either the device
        // doesn't transform pointers or the scaling isn't done by the control; 0x0 turns it off.
        if (isScalingEnabled() && (!deviceInfo.deviceHandlesPointerTransformation
                || scalingState != ScalingState.ENABLED_ON)) {
            nativeServer.handlePointerScaling(deviceInfo.fbWidth, deviceInfo.fbHeight, mlOrientation);
        } else {
            nativeServer.handlePointerScaling(0, 0, mlOrientation);
        }

        final boolean modeChanged = lastOrientation != deviceOrientation || lastRotation != deviceRotation;
        final boolean rotationRequested = mlOrientation != deviceOrientation || mlRotation != deviceRotation;

        // Expect that the context information will be resubmitted
        ViewportRects newViewportRects = new ViewportRects(logicalRect, framebufferRect);
        Rect currentFbSize = new Rect();
        nativeServer.getCurrentFrameBufferSize(currentFbSize);
        // If the native side still reports another size, the viewport is held as pending until
        // onPendingScaling or onDesktopSizeSent promotes it; otherwise it applies now.
        if (!currentFbSize.equals(logicalRect)) {
            pendingViewport = newViewportRects;
        } else {
            pendingViewport = null;
            activeViewport = newViewportRects;
        }

        if (modeChanged || rotationRequested) {
            // A blanked portrait device skips rescaling, since its output is blanked anyway.
            if (!blanked || !isOrientationPortrait(deviceOrientation)) {
                processScalingRequest(deviceInfo);
                if (rotationRequested || scalingState != oldScalingState) {
                    raiseDeviceInfoChanged();
                    return;
                }
                nativeServer.setDeviceRotation(deviceOrientation);
            }

            // With an orientation listener the native server is suspended until
            // OrientationNotifyTask runs.
            if (rotationListener != null) {
                nativeServer.setSuspended(true);
                postCallback(new OrientationNotifyTask(this, deviceOrientation, blanked));
            }

            LOGGER.info("Considering sending DS in response to orientation change");
            // Device status is only resent after a first mode has been applied, while not blanked
            // and with a client connected.
            if (lastOrientation != -1 && !blanked && clientConnected) {
                try {
                    flushDeviceStatus();
                } catch (CodedException e) {
                    LOGGER.severe("Unable to send new device status to report updated orientation: " +
                            e.toString());
                }
            }

            lastOrientation = deviceOrientation;
            lastRotation = deviceRotation;
        }
    }

    /**
     * Selects a control only when none is held and returns whether one exists afterwards, without
     * waiting for its status.
     */
    public boolean ensureRemoteControl() {
        synchronized (stateLock) {
            if (remoteControl == null) {
                selectRemoteControlLocked();
            }
            return remoteControl != null;
        }
    }

    /**
     * The name must already be registered; the listener hears about the change on the handler.
     */
    public void setExtensionEnabled(String name, boolean enabled) {
        ConnectionInfo channel = extensions.get(name);
        ChannelListener listener = channel.listener;
        channel.enabled = enabled;
        postCallback(new ForwardFlaggedCallback(this, listener, channel, enabled));
    }

    /**
     * External types are asked through the shared static request, in-process ones through
     * reflection. No reply, or missing keys in a reply, count as supported.
     */
    public final InjectionSupport queryInjectionSupport(RcsType type) {
        Bundle request = new Bundle();
        request.putInt("v", 1);
        Bundle response;
        switch (type) {
            case RCS_EXPLICIT_EXTERNAL:
            case RCS_EXTERNAL:
                response = RemoteControl.customStaticRequest(context, "com.lantarex.injectionSupport", request);
                break;
            case RCS_EMBEDDED:
            case RCS_SAMSUNG:
            case RCS_VIEW:
            case RCS_ROOTED:
                response = internalCustomStaticRequest(type, "com.lantarex.injectionSupport", request);
                break;
            default:
                throw new IllegalArgumentException("Not an RCS");
        }
        if (response == null) {
            return new InjectionSupport(true, true);
        }
        return new InjectionSupport(response.getBoolean("motion", true), response.getBoolean("key", true));
    }

    /**
     * Requires a non-empty id list (code 60).
     */
    public boolean checkLocalFeatures(int[] featureIds) throws CodedException {
        if (featureIds == null || featureIds.length < 1) {
            LOGGER.severe("Local feature check requested with blank featureId list.");
            throw new CodedException(60);
        }
        return nativeServer.localFeatureCheck(featureIds);
    }

    public RemoteControl getRemoteControl() {
        return remoteControl;
    }

    /**
     * The channel must be registered. Messages over 4096 bytes are dropped; others reach the
     * listener on the handler.
     */
    public void onExtensionMessage(String name, byte[] data) {
        ConnectionInfo channel = extensions.get(name);
        ChannelListener listener = channel.listener;
        if (data.length > 4096) {
            LOGGER.info("Receive message size " + data.length + " is too large (>4096)");
            return;
        }
        postCallback(new ByteDataCallback(this, listener, channel, data));
    }

    /**
     * Waits for the current RCS to report its connection status, reconnecting on timeout
     * and moving on to the next RCS on failure.
     */
    public RemoteControl waitForRemoteControl() throws CodedException {
        // Loops under stateLock until the status is non-negative. A negative status is waited on
        // for at most 10 s in total, measured with uptimeMillis so early wakeups wait only the
        // remainder. On timeout the control is dropped and the same type reconnected once; if that
        // fails status becomes 3. A non-zero status not caused by releaseRemoteControl moves on to
        // the next type.
        synchronized (stateLock) {
            while (true) {
                if (this.connectionStatus < 0) {
                    long start = SystemClock.uptimeMillis();
                    long elapsed = 0L;
                    boolean timedOut = false;
                    while (this.connectionStatus < 0) {
                        try {
                            stateLock.wait(10000L - elapsed);
                        } catch (InterruptedException e) {
                            throw new CodedException(102);
                        }
                        elapsed = SystemClock.uptimeMillis() - start;
                        if (elapsed >= 10000L && this.connectionStatus < 0) {
                            timedOut = true;
                            break;
                        }
                    }
                    if (!timedOut) {
                        continue;
                    }
                    LOGGER.warning("Timeout waiting for connectionStatus callback from RCS. Attempting reconnection.");
                    RemoteControl control = remoteControl;
                    if (control != null) {
                        try {
                            control.p();
                        } catch (Throwable e) {
                            LOGGER.log(Level.SEVERE, "Failed to cleanup after RCS connection timeout", e);
                        }
                        remoteControl = null;
                        rcsGeneration.incrementAndGet();
                    }
                    connectToRcs();
                    if (remoteControl != null) {
                        LOGGER.info("Reconnecting to " + getRcsLabel(currentRcsType));
                        remoteInputHandler = new RemoteInputHandler(context, remoteControl, null, nativeServer,
                                rectFilters);
                        continue;
                    }
                    LOGGER.info("Reconnection to " + getRcsLabel(currentRcsType) + " failed");
                    this.connectionStatus = 3;
                    remoteInputHandler = null;
                }
                if (this.connectionStatus != 0 && !releaseRequested) {
                    LOGGER.info(getRcsLabel(currentRcsType) + " failed with error " + this.connectionStatus);
                    selectRemoteControlLocked();
                }
                // A negative status after moving on loops back to waiting. Otherwise 3 maps to
                // code 64, 1 and 2 to 3, 6 to 123, 7 to 107 and other non-zero values to 102; 0
                // returns the control.
                int status = this.connectionStatus;
                if (status >= 0) {
                    if (status == 3) {
                        throw new CodedException(64);
                    }
                    if (status == 1) {
                        throw new CodedException(3);
                    }
                    if (status == 2) {
                        throw new CodedException(3);
                    }
                    if (status == 6) {
                        throw new CodedException(123);
                    }
                    if (status == 7) {
                        throw new CodedException(107);
                    }
                    if (status != 0) {
                        throw new CodedException(102);
                    }
                    LOGGER.info("Using " + getRcsLabel(currentRcsType));
                    return remoteControl;
                }
            }
        }
    }

    /**
     * For servers at 1.3 or later any non-zero content-rules field raises code 68 before anything
     * is stored. The input is copied, edited against the active viewport, and stored, and sent in
     * state 12 only, when the edited list differs from the last one.
     */
    public final void setContextInformation(List<Pair<Rect, VncContextInformation>> entries, boolean flush)
            throws CodedException {
        if (entries != null) {
            ProtocolVersion version = null;
            try {
                version = nativeServer.getServerVersion();
            } catch (CodedException e) {
                LOGGER.severe("Unable to check for deprecations in context information because " + e.toString());
            }
            if (version != null && version.isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
                for (Pair<Rect, VncContextInformation> entry : entries) {
                    if (entry != null && entry.second.getContentRulesFollowed() != 0) {
                        LOGGER.severe("'Content Rules Followed' in context information is deprecated and must be set to zero for MirrorLink 1.3 and above servers");
                        throw new CodedException(68);
                    }
                }
            }
        }
        List<Pair<Rect, VncContextInformation>> sourceContext = copyPairs(entries);
        ViewportRects viewport;
        // Repeat if the viewport changed while editing.
        do {
            // Another thread can replace the viewport while editing runs, so editing repeats until
            // the logical rect it used still matches the active one.
            viewport = activeViewport;
            List<Pair<Rect, VncContextInformation>> edited = editContextInformation(sourceContext, viewport);
            LOGGER.info("mlSetContextInformation: information after editing=" + formatContextInformation(edited));
            ContextInfoState current = contextInfo;
            if (current == null || !current.editedContext.equals(edited)) {
                contextInfo = new ContextInfoState(edited, sourceContext);
                if (protocolState == 12) {
                    nativeServer.setMlContextInformation(edited);
                }
            }
        } while (!viewport.logicalRect.equals(activeViewport.logicalRect));
        // flush asks the native server to queue a framebuffer size update;
        // submitContextInformationAndFlush passes true.
        if (flush) {
            nativeServer.queueFrameBufferSize();
        }
        // While portrait-blanked, context information with no 0xF000FFFF category restarts the 2 s
        // fallback timer.
        if (clientConnected && portraitBlankingEnabled && screenBlanked && !hasLandscapeFallbackCategory(contextInfo)) {
            startOrientationTimer();
        }
    }

    /**
     * A running server without a client is put in state 12.
     */
    public void onServerRunning() {
        if (!clientConnected) {
            protocolState = 12;
        }
        postCallback(new RunningCallback(this));
    }

    /**
     * Outgoing clipboard text; ignored without a ServiceBase, and text the codec cannot encode is
     * dropped.
     */
    @Override
    public void onTextReceived(final String strValue) {
        if (serviceBase == null) {
            return;
        }

        final byte[] bytes = messageCodec.encode(strValue);
        if (bytes != null) {
            nativeServer.sendClipboard(bytes);
        }
    }

    /**
     * Runs once per control: configures acceleration, asks once per session whether rotation is
     * notified asynchronously, enables framebuffer rotation where supported and sets motion and
     * key capabilities from injection support before telling component handlers. An l exception
     * becomes code 102 and a failed acceleration code 3.
     */
    public void setupRemoteControl() throws CodedException {
        synchronized (stateLock) {
            if (remoteControlStarted) {
                return;
            }
            try {
                RcsAccelerator.configure(context, remoteControl);
            } catch (RemoteControl.l e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new CodedException(102);
            } catch (IllegalStateException e) {
                LOGGER.log(Level.SEVERE, "Fatal - binary acceleration failed");
                throw new CodedException(3);
            }
            if (rotationMode == RotationMode.UNKNOWN) {
                try {
                    // No reply or supported false means rotation is polled by
                    // startRotationMonitor; an unexpected error also falls back to polling.
                    Bundle response = remoteControl.h("com.lantarex.asyncRotationNotifier", null);
                    RotationMode mode;
                    if (response == null) {
                        LOGGER.severe("Warning - Installed RemoteControlServer does not support com.lantarex.asyncRotationNotifier custom request.");
                        mode = RotationMode.SYNCHRONOUS;
                    } else if (!response.getBoolean("supported")) {
                        LOGGER.severe("Warning - Installed RemoteControlServer does not support aynchronous rotation notification.");
                        mode = RotationMode.SYNCHRONOUS;
                    } else {
                        LOGGER.info("RemoteControlService supports asynchronous rotation notification");
                        mode = RotationMode.ASYNCHRONOUS;
                    }
                    rotationMode = mode;
                } catch (RemoteControl.l e) {
                    LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                    throw new CodedException(102);
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", e);
                    rotationMode = RotationMode.SYNCHRONOUS;
                }
            }
            try {
                Bundle request = new Bundle();
                request.putInt("v", 1);
                request.putBoolean("enable", true);
                Bundle response = remoteControl.g("com.lantarex.rotateFramebuffer", request);
                if (response == null) {
                    LOGGER.info("RemoteControlService does not recognise framebuffer rotation.");
                } else if (!response.getBoolean("enabled")) {
                    LOGGER.info("RemoteControlService does not support framebuffer rotation.");
                } else {
                    LOGGER.info("RemoteControlService supports framebuffer rotation.");
                }
            } catch (RemoteControl.l e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new CodedException(102);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", e);
            }
            // Capability 1 is set to 3 unless motion injection is unsupported, when it is set to 0
            // and marked critical; unsupported key injection clears capabilities 3 and 6 and marks
            // 6 critical. Errors while querying leave key capabilities as they were.
            boolean motionDisabled = false;
            try {
                InjectionSupport support = queryInjectionSupport(currentRcsType);
                if (!support.motion) {
                    LOGGER.info("RemoteControlService does not support motion injection.");
                    nativeServer.setCapability(1, 0);
                    nativeServer.setCapabilityCritical(1, true);
                    motionDisabled = true;
                }
                if (!support.key) {
                    LOGGER.info("RemoteControlService does not support key injection.");
                    nativeServer.setCapability(3, 0);
                    nativeServer.setCapability(6, 0);
                    nativeServer.setCapabilityCritical(6, true);
                }
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", e);
            }
            if (!motionDisabled) {
                nativeServer.setCapability(1, 3);
            }
            for (ContextReporter reporter : componentHandlers) {
                reporter.onRemoteControlAvailable(remoteControl);
            }
            remoteControlStarted = true;
        }
    }

    /**
     * Forwards to the encoder's frame timing; without an encoder it has no effect.
     */
    public void setEncoderPaused(boolean paused) {
        H264FrameEncoder encoder = h264Encoder.get();
        if (encoder != null) {
            encoder.updateFrameTiming(paused);
        }
    }

    /**
     * Ends the blocking tracked in apiStateTracker and acknowledges the notification to the native
     * server.
     */
    public void handleBlockedFramebuffer(FramebufferBlockingNotification notif) throws CodedException {
        apiStateTracker.endFramebufferBlocking();
        nativeServer.frameBufferBlockingRequestHandled(notif);
    }

    /**
     * Control info changes are ignored.
     */
    @Override
    public void onControlInfoChanged(long generation, boolean ignoreWindow, boolean systemAlert) {
    }

    /**
     * Remaps using fresh device info from the current control.
     */
    public void remapFramebuffer() throws RemoteControl.e, RemoteControl.l, CodedException {
        remapFramebuffer(remoteControl.j());
    }

    /**
     * Releases the control unless it is both requested and kept. The active connection, read under
     * the nativeServer monitor, is asked to stop and joined, with a timeout in ms when positive;
     * with no connection a disconnect is reported directly. Finally a requested control that is
     * not kept is released under rcsLock's write lock.
     */
    public final void resetConnection(boolean keepRemoteControl, final int timeout) {
        LOGGER.info("Resetting");
        synchronized (stateLock) {
            if (!rcsEnableRequested || !keepRemoteControl) {
                releaseRemoteControl();
            }
        }

        // Avoid race with creation of an active connection and issue a stop
        // to the connection itself to make sure that it comes down.
        Connection connection;
        synchronized (nativeServer) {
            connection = activeConnection;
        }
        if (connection != null) {
            nativeServer.disableScreenUpdates();
            connection.requestStop(keepRemoteControl);
            try {
                if (timeout > 0) {
                    connection.join(timeout);
                } else {
                    connection.join();
                }
            } catch (InterruptedException e) {
                /* do nothing */
            }
            // Only the connection just stopped is detached; one started meanwhile is left alone.
            synchronized (nativeServer) {
                if (activeConnection == connection) {
                    nativeServer.removeBufferListener(connection);
                    this.activeConnection = null;
                }
            }
        } else {
            postDestroyCallback();
        }
        synchronized (stateLock) {
            if (rcsEnableRequested && !keepRemoteControl) {
                rcsEnableRequested = false;
                // Holding the write lock makes concurrent RCS callbacks drop out through tryLock
                // during release.
                acquireRcsWriteLock();
                try {
                    releaseRemoteControlStub();
                } finally {
                    releaseRcsWriteLock();
                }
            }
        }
    }

    /**
     * The native side sends device status; the reply is built in onDeviceStatusRequest.
     */
    public void flushDeviceStatus() throws CodedException {
        nativeServer.requestSendMlDeviceStatus();
    }

    /**
     * Dropped while the write lock is held; otherwise every registered callback handles the path
     * in list order under the nativeServer monitor.
     */
    @Override
    public void onCustomCallback(long generation, String path, Bundle bundle) {
        if (!rcsLock.readLock().tryLock()) {
            LOGGER.info("RCS is being disconnected, ignore the customCallback with extensionName " + path);
            return;
        }
        try {
            synchronized (nativeServer) {
                for (RemoteControl.g callback : remoteControlCallbacks) {
                    callback.c(path, bundle);
                }
            }
        } finally {
            rcsLock.readLock().unlock();
        }
    }

    /**
     * Removing before posting keeps a single pending run, rescheduled 2 s from now.
     */
    public synchronized void startOrientationTimer() {
        Handler handler = asyncHandlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not starting orientation change timer due to null handler");
        } else {
            handler.removeCallbacks(orientationTimer);
            handler.postDelayed(orientationTimer, 2000L);
        }
    }

    /**
     * Moves to state 9, the state setCredentials requires.
     */
    public void onClientSettings(boolean annotations, boolean unblock) {
        setProtocolState(9);
        postCallback(new BooleanPairCallback(this, annotations, unblock));
    }

    /**
     * Blocks until no reader holds the lock; must be paired with releaseRcsWriteLock.
     */
    public void acquireRcsWriteLock() {
        LOGGER.info("Acquiring RCS write lock");
        rcsLock.writeLock().lock();
        LOGGER.info("RCS write lock is acquired");
    }

    /**
     * Null gives code 60. For servers at 1.3 or later bits 0x3 and 0x30 must be clear, the
     * 0x7000000 field must be 0x4000000 and the 0x18000000 field 0x10000000, else code 68. With
     * portrait blanking, both bits of 0x18000000 set gives code 60.
     */
    public void sendDeviceStatusReply(DeviceStatus status) throws CodedException {
        if (status == null) {
            throw new CodedException(60);
        }
        if (nativeServer.getServerVersion().isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
            int features = status.getFeatures();
            if ((features & 3) != 0) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set Key Lock to Unknown in Device Status Message");
                throw new CodedException(68);
            }
            if ((features & 0x30) != 0) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set ScreenSaver to Unknown in Device Status Message");
                throw new CodedException(68);
            }
            if ((features & 0x7000000) != 0x4000000) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set Rotation to 0 degrees in Device Status Message");
                throw new CodedException(68);
            }
            if ((features & 0x18000000) != 0x10000000) {
                LOGGER.log(Level.SEVERE,
                        "MirrorLink 1.3 and above servers must set Orientation to Landscape in Device Status Message");
                throw new CodedException(68);
            }
        }
        if (portraitBlankingEnabled && (status.getFeatures() & 0x18000000) == 0x18000000) {
            throw new CodedException(60);
        }
        nativeServer.sendMlDeviceStatus(status);
    }

    /**
     * Only the current generation's status counts; it wakes waitForRemoteControl and, after an
     * enable request, finishes setup on this thread while stateLock is held.
     */
    @Override
    public void onConnectionStatus(long generation, int status) {
        LOGGER.info("connectionStatus(" + status + ")");
        synchronized (stateLock) {
            if (rcsGeneration.get() != generation) {
                LOGGER.info("Disregarding connectionStatus callback from old RCS");
                return;
            }
            this.connectionStatus = status;
            stateLock.notifyAll();
            if (rcsEnableRequested) {
                finishRemoteControlSetup();
            }
        }
    }

    public synchronized void cancelOrientationTimer() {
        Handler handler = asyncHandlerRef.get();
        if (handler == null) {
            LOGGER.warning("Not cancelling orientation change timer due to null handler");
        } else {
            handler.removeCallbacks(orientationTimer);
        }
    }

    /**
     * Hands the new key to the application on the handler.
     */
    public void onServerKeyGenerated(byte[] key) {
        postCallback(new BytesCallback(this, key));
    }

    public void setProtocolState(int state) {
        this.protocolState = state;
    }

    /**
     * Removes one tracked mapping request and replies for srcType.
     */
    public void sendEventMappingReply(int srcType) throws CodedException {
        apiStateTracker.removeEventMapping();
        nativeServer.sendMlEventMappingRequestReply(srcType);
    }

    /**
     * After dropping stale and torn-down cases, control listeners are told first, then the pending
     * flag is set for consumePendingUpdate and the native side is notified.
     */
    @Override
    public void onDeviceInfoChanged(final long generation) {
        // tryLock is used rather than lock. While resetConnection holds the write lock to
        // release the control, these callbacks are dropped instead of blocking the calling thread
        // until the release ends.
        if (!rcsLock.readLock().tryLock()) {
            LOGGER.info("RCS is being disconnected, ignore deviceInfoChanged");
            return;
        }

        try {
            // Ignore calls from the old RCS.
            if (rcsGeneration.get() != generation) {
                LOGGER.info("Disregarding deviceInfoChanged callback from old RCS");
                return;
            }

            synchronized (nativeServer) {
                // Ignore deviceInfoChanged calls once the connection has been torn down.
                if (getFileDescriptor() == null) {
                    return;
                }
            }

            for (RemoteControlListener listener : remoteControlListeners) {
                listener.onControlAvailable(remoteControl);
            }

            synchronized (connectionLock) {
                pendingUpdate = true;
            }
            nativeServer.setMlNotifyPending();
        } finally {
            rcsLock.readLock().unlock();
        }
    }

    /**
     * Counts frames sent while blanked and blanks the framebuffer once enough have gone out.
     */
    public void countBlankedFrame() {
        if (clientConnected && screenBlanked && portraitBlankingEnabled) {
            blankedFrameCount++;
            int threshold = 0;
            H264FrameEncoder encoder = h264Encoder.get();
            if (encoder != null) {
                threshold = encoder.getAvailableFrames();
            }
            // The raw framebuffer is blanked after threshold + 1 frames. Without an encoder that
            // is the 6th frame; with a getAvailableFrames() of 10 it is the 16th. After that,
            // every further frame blanks again. Any state other than a connected, portrait-blanked
            // session resets the count.
            threshold += 5;
            if (blankedFrameCount >= threshold + 1) {
                nativeServer.setBlanked(true);
            }
        } else {
            blankedFrameCount = 0;
        }
    }

    /**
     * KeyExchangeCallback receives the remote key before the session key.
     */
    public void onKeyExchange(byte[] sessionKey, byte[] remoteKey) {
        postCallback(new KeyExchangeCallback(this, remoteKey, sessionKey));
    }

    /**
     * Without asyncCallbacks the request is tracked and answered at once for srcType; keyCode only
     * reaches the application.
     */
    public void onEventMappingRequest(int srcType, int keyCode) {
        LOGGER.info("VncServerImpl.mlEventMappingRequestReceivedCb");
        if (asyncCallbacks != null) {
            postCallback(new SizeUpdateTask(this, srcType, keyCode));
        } else {
            try {
                apiStateTracker.addEventMapping();
                sendEventMappingReply(srcType);
            } catch (CodedException e) {
                LOGGER.info("Unable to respond to event mapping request");
            }
        }
    }

    /**
     * Valid only in state 50. For 1.3 configurations the framebuffer configuration must be 0 or 8,
     * relative pixel size 1x1 and at least one bit of 0x10001 set in pixel format support, else
     * code 68. Moves to 51 before sending.
     */
    public void sendServerDisplayConfig(VncDisplayConfiguration config) throws CodedException {
        checkProtocolState(50);
        if (config != null && new ProtocolVersion(config.getServerMajorVersion(), config.getServerMinorVersion())
                .isAtLeast(ProtocolVersion.MIRRORLINK_1_3)) {
            int framebufferConfiguration = config.getFramebufferConfiguration();
            if (framebufferConfiguration != 8 && framebufferConfiguration != 0) {
                LOGGER.severe("Only framebuffer downscaling is permitted in the framebuffer configuration in MirrorLink 1.3. All other bits should be 0.");
                throw new CodedException(68);
            }
            if (config.getRelativePixelWidth() != 1 || config.getRelativePixelHeight() != 1) {
                LOGGER.severe("Relative pixel width and height must be set to 1 in MirrorLink 1.3.");
                throw new CodedException(68);
            }
            if ((config.getPixelFormatSupport() & 0x10001) == 0) {
                LOGGER.severe("Only support for RGB_565 and ARGB_8888 is permitted in MirrorLink 1.3.");
                throw new CodedException(68);
            }
        }
        protocolState = 51;
        nativeServer.sendMlServerDisplayConfiguration(config);
    }

    /**
     * Valid only in state 6.
     */
    @Override
    public void acceptConnection(boolean accept) throws CodedException {
        checkProtocolState(6);
        activeConnection.setAccepted(accept);
    }

    /**
     * Reapplies blanking, only while a connected client is portrait-blanked.
     */
    public void reblankScreen() {
        if (clientConnected && screenBlanked && portraitBlankingEnabled) {
            nativeServer.setBlanked(true);
        }
    }

    /**
     * Viewer H.264 support is set when any encoding is 1211250228 or 23, and -223 marks desktop
     * size support. A change in H.264 support with an encoder and desktop size support re-runs
     * scaling with the stored request, since queryScaledSize depends on it.
     */
    public void onSetEncodings(int[] encodings) {
        StringBuilder builder = new StringBuilder("Got SetEncodings with values:");
        for (int encoding : encodings) {
            builder.append(" ");
            builder.append(encoding);
        }
        builder.append(".");
        LOGGER.info(builder.toString());
        boolean wasSupported = viewerH264Supported;
        viewerH264Supported = false;
        boolean desktopSizeSupported = false;
        for (int encoding : encodings) {
            if (encoding == 1211250228 || encoding == 23) {
                viewerH264Supported = true;
            }
            if (encoding == -223) {
                desktopSizeSupported = true;
            }
        }
        LOGGER.info("Setting viewer H.264 support to " + viewerH264Supported);
        H264FrameEncoder encoder = h264Encoder.get();
        if (wasSupported != viewerH264Supported && encoder != null && desktopSizeSupported) {
            LOGGER.info("Viewer H.264 encoder support changed, requesting server side scaling");
            requestScaling(requestedScaleWidth, requestedScaleHeight, scaleVariableAspect);
        }
    }

    public void postConnected(String name) {
        postCallback(new ConnectedCallback(this, name));
    }

    /**
     * Valid only in state 52; a non-null config creates the KeyMapper later used by
     * onClientEventConfig. Moves to 53 before sending.
     */
    public void sendServerEventConfig(ServerEventConfiguration config) throws CodedException {
        checkProtocolState(52);
        if (config != null) {
            keyMapper = new KeyMapper(nativeServer.getServerVersion(), config);
        }
        protocolState = 53;
        nativeServer.sendMlServerEventConfiguration(config);
    }

    @Override
    public void setSecure(boolean secure) {
        nativeServer.setSecure(secure);
    }

    /**
     * Empty rect when no viewport is waiting.
     */
    public Rect getPendingFramebufferRect() {
        ViewportRects viewport = pendingViewport;
        if (viewport == null) {
            return new Rect();
        }
        return viewport.framebufferRect;
    }

    /**
     * A single id of 497, 498 or 499, the local ids queried in connect and requestConnection, is
     * only logged as disabled. Otherwise the ids are listed, or a placeholder when empty, followed
     * by whether the session ends.
     */
    public void reportUnsupportedFeatures(int[] ids, boolean disconnect) {
        if (ids.length == 1 && (ids[0] == 497 || ids[0] == 498 || ids[0] == 499)) {
            LOGGER.info("Feature " + ids[0] + " is disabled");
            return;
        }

        StringBuilder idList = new StringBuilder();
        idList.append("The following features are not " + TERM_LOWER + "d: ");
        if (ids.length == 0) {
            idList.append("unknown features");
        } else {
            for (int i = 0; i < ids.length; ++i) {
                idList.append(ids[i]);
                if (i + 1 < ids.length) {
                    idList.append(", ");
                }
            }
        }
        idList.append(disconnect ? ". This session will now terminate." :
                ". These features will not be available in this session.");
        LOGGER.info(idList.toString());
    }

    public void reportExpired(byte[] serial) {
        LOGGER.info(TERM_CAPITALIZED + " " + formatSerial(serial) + " has expired.");
    }

    public void submitContextInformation(List<Pair<Rect, VncContextInformation>> entries) throws CodedException {
        setContextInformation(entries, false);
    }

    /**
     * Valid only in state 0. Accepted text is kept in serials so initNativeServer can register it
     * again; failures are logged, with the serial when one is known, and rethrown.
     */
    @Override
    public byte[] loadResource(String pem) throws CodedException {
        checkProtocolState(0);
        try {
            byte[] identity = nativeServer.addDescription(pem);
            serials.add(pem);
            LOGGER.info(TERM_CAPITALIZED + " " + formatSerial(identity) + " added successfully.");
            return identity;
        } catch (SerialException e) {
            if (e.getSerial() == null) {
                LOGGER.info("A " + TERM_LOWER + " could not be added because it is not valid.");
            } else {
                LOGGER.info(TERM_CAPITALIZED + " "
                        + formatSerial(e.getSerial())
                        + " could not be added because it is not valid.");
            }
            throw e;
        } catch (CodedException e) {
            LOGGER.info("A " + TERM_LOWER + " could not be added because it is not valid.");
            throw e;
        }
    }

    /**
     * Cached after the first successful read; a failed read returns an empty rect without caching.
     */
    public Rect getDeviceRect() {
        if (cachedDeviceRect == null) {
            try {
                final RemoteControl.DeviceInfo info = remoteControl.j();
                cachedDeviceRect = new Rect(0, 0, info.fbWidth, info.fbHeight);
            } catch (RemoteControl.l e) {
                return new Rect();
            }
        }
        return cachedDeviceRect;
    }

    /**
     * A successful scaler setup switches to ENABLED_SOFTWARE; a failure switches to ENABLED_OFF
     * unless scaling was DISABLED. Either change raises device info so updateDisplayMode applies
     * the new size.
     */
    public final boolean fallbackToSoftwareScaling(RemoteControl.DeviceInfo deviceInfo,
                                                   int appRegionWidth,
                                                   int appRegionHeight) {
        if (scaler.initialize(deviceInfo, appRegionWidth, appRegionHeight)) {
            LOGGER.info("Using software based scaler");

            scalingState = ScalingState.ENABLED_SOFTWARE;
            raiseDeviceInfoChanged();
            return true;
        }
        if (scalingState != ScalingState.DISABLED) {
            scalingState = ScalingState.ENABLED_OFF;
            raiseDeviceInfoChanged();
        }

        return false;
    }

    public void submitContextInformationAndFlush(List<Pair<Rect, VncContextInformation>> entries)
            throws CodedException {
        setContextInformation(entries, true);
    }

    /**
     * Local feature 498 disables the pre-connect OLC check and 499 selects STAGING over
     * PRODUCTION; the result is only logged.
     */
    @Override
    public void connect() throws CodedException {
        boolean olcDisabled = checkLocalFeatures(new int[] {498});
        boolean test = checkLocalFeatures(new int[] {499});
        if (olcDisabled) {
            LOGGER.info("Skipping pre-connect check as OLC is disabled");
        } else {
            LOGGER.info("Performing pre-connect OLC check");
            Environment env = test ? Environment.STAGING : Environment.PRODUCTION;
            nativeServer.performCheck(env, OlcTrigger.PERIODIC,
                new VncCoreServer.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        LOGGER.info("OLC pre-connect check succeeded");
                    }

                    @Override
                    public void onFailure(OlcFailureReason olcResult) {
                        LOGGER.info("OLC pre-connect check failed: " + olcResult.message);
                    }
                });
        }
    }

    public boolean isLargeResolution() {
        return highResolution.get();
    }

    /**
     * Looks isExternal up reflectively; a missing or failing method counts as internal.
     */
    public final boolean isExternalDevice(InputDevice device) {
        try {
            return (Boolean) InputDevice.class.getMethod("isExternal").invoke(device);
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            return false;
        }
    }

    /**
     * enableRemoteControl is handled here and replies with err 0 or 3, while the final status
     * follows through sendEnableRemoteControlResult. Other paths need a started control (code 124)
     * and are forwarded; an l exception maps to code 125 and other failures to 102.
     */
    public Bundle customRequest(String path, Bundle params) throws CodedException {
        synchronized (stateLock) {
            if (path.equals("com.lantarex.enableRemoteControl")) {
                int err = 0;
                rcsEnableRequested = true;
                // A started control answers at once; otherwise a control is selected and setup
                // finishes when its status arrives in onConnectionStatus.
                if (remoteControl != null && remoteControlStarted) {
                    sendEnableRemoteControlResult();
                } else if (!ensureRemoteControl()) {
                    err = 3;
                }
                Bundle result = new Bundle();
                result.putInt("err", err);
                return result;
            }
            RemoteControl control = remoteControl;
            if (control == null || !remoteControlStarted) {
                throw new CodedException(124);
            }
            try {
                return control.g(path, params);
            } catch (RemoteControl.l e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customClientRequest", e);
                throw new CodedException(125);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customClientRequest", e);
                throw new CodedException(102);
            }
        }
    }

    /**
     * Valid only in state 12; null is ignored. KeyMapper.buildKeyMaps turns the map into five rows
     * for the native server.
     */
    public void sendEventMapping(Map<Integer, Integer> mappings) throws CodedException {
        checkProtocolState(12);
        if (mappings == null) {
            LOGGER.warning("Try to set a null event mapping, ignored");
            return;
        }
        if (nativeServer.getServerVersion().isAtLeast(ProtocolVersion.MIRRORLINK_1_3) && eventMappingSet) {
            LOGGER.warning("MirrorLink 1.3 server does not allow setting event mapping multiple time, ignore it");
            return;
        }
        eventMappingSet = true;
        int[][] rows = KeyMapper.buildKeyMaps(mappings);
        nativeServer.setMlEventMapping(rows[0], rows[1], rows[2], rows[3], rows[4]);
    }

    /**
     * Valid only in state 8; moves to 6 before passing the decision on.
     */
    @Override
    public void setAuthenticationResult(boolean accepted) throws CodedException {
        checkProtocolState(8);
        setProtocolState(6);
        nativeServer.acceptAuth(accepted);
    }

    /**
     * True when any edited entry has application category 0xF000FFFF; setContextInformation then
     * leaves the orientation timer alone.
     */
    public final boolean hasLandscapeFallbackCategory(final ContextInfoState contextInfoState) {
        if (contextInfoState == null) {
            return false;
        }

        for (Pair<Rect, VncContextInformation> record : contextInfoState.editedContext) {
            if (record.second.getApplicationCategory() == 0xF000FFFF) {
                return true;
            }
        }

        return false;
    }

    /**
     * Valid only in state 0, and only for objects from getRemoteControlInfos; takes effect at the
     * next selection.
     */
    @Override
    public void setRemoteControlBlacklisted(RemoteControlInfo remoteControlInfo, boolean blacklisted)
            throws CodedException {
        checkProtocolState(0);
        Objects.requireNonNull(remoteControlInfo, "remoteControl may not be null");
        if (!(remoteControlInfo instanceof RemoteControlOption)) {
            throw new IllegalArgumentException("remoteControl must be an object returned by getRemoteControlInfo()");
        }
        RcsType type = ((RemoteControlOption) remoteControlInfo).getType();
        if (blacklisted) {
            LOGGER.info("Blacklisting " + getRcsLabel(type));
            blacklistedRcs.add(type);
        } else {
            LOGGER.info("Making sure " + getRcsLabel(type) + " is not blacklisted");
            blacklistedRcs.remove(type);
        }
    }

    /**
     * Flip mode is 1 when hardKeyboardHidden is HARDKEYBOARDHIDDEN_NO and 0 for any other value.
     */
    public void updateFlipMode() {
        int hardKeyboardHidden = context.getResources().getConfiguration().hardKeyboardHidden;
        int flipMode = hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO ? 1 : 0;
        LOGGER.info("Flip mode is " + flipMode);
        nativeServer.sendFlipMode(flipMode);
    }

    /**
     * Valid only in state 0. Types are probed in priority order on a new thread, so the call
     * returns before results exist; RCS_ROOTED is only considered below API 23. The result is
     * posted as 0, or 64 when none is available.
     */
    @Override
    public void checkRemoteControls() throws CodedException {
        checkProtocolState(0);
        new Thread("CheckRCS") {
            @Override
            public void run() {
                List<RemoteControlInfo> infos = new ArrayList<>();
                for (RcsType type : RCS_PRIORITY_ORDER) {
                    boolean available = false;
                    LOGGER.info("Checking availability of: " + getRcsLabel(type));
                    switch (type) {
                        case RCS_EXPLICIT_EXTERNAL:
                            available = explicitRcsComponent != null
                                    && RemoteControl.serviceAvailable(context, explicitRcsComponent);
                            break;
                        case RCS_EMBEDDED:
                        case RCS_SAMSUNG:
                        case RCS_VIEW:
                            available = isRcsAvailable(type);
                            break;
                        case RCS_EXTERNAL:
                            available = RemoteControl.serviceAvailable(context);
                            break;
                        case RCS_ROOTED:
                            available = Build.VERSION.SDK_INT < Build.VERSION_CODES.M && isRcsAvailable(type);
                            break;
                        default:
                            break;
                    }
                    if (available) {
                        LOGGER.info("Available: " + getRcsLabel(type));
                        infos.add(new RemoteControlOption(type, queryInjectionSupport(type)));
                    }
                }
                // The list is published only once complete. 64 when nothing is available, the same
                // code waitForRemoteControl uses when no RCS could be selected.
                remoteControlInfos = infos;
                postRemoteControlCheckResult(infos.isEmpty() ? 64 : 0);
            }
        }.start();
    }

    /**
     * Counts non-empty entries that fit the framebuffer rect and those fitting it with width and
     * height swapped. Example: a 480x800 framebuffer and one entry 0,0,800,480 count one swapped
     * fit and no direct fit, so the entries get transposed. A tie keeps the original orientation.
     */
    public final boolean isPortraitBias(final List<Pair<Rect, VncContextInformation>> entries,
                                        final ViewportRects viewRects) {
        final Rect deviceRect = viewRects.framebufferRect;
        final Rect allowedRect = new Rect(0, 0, deviceRect.height(), deviceRect.width());

        final Rect srcRect = new Rect();
        int allowedHits = 0;
        int deviceHits = 0;

        for (Pair<Rect, VncContextInformation> entry : entries) {
            if (entry.first == null || entry.first.equals(srcRect)) {
                continue;
            }

            if (deviceRect.contains(entry.first)) {
                ++deviceHits;
            }

            if (allowedRect.contains(entry.first)) {
                ++allowedHits;
            }
        }

        return allowedHits > deviceHits;
    }

    /**
     * Joins bytes as two-digit lower-case hex with dashes; adding 256 and dropping the first digit
     * keeps leading zeros, e.g. 0x0a gives 266, "10a", then "0a".
     */
    public final String toHexString(byte[] bytes) {
        String result = "";
        for (int i = 0; i < bytes.length; i++) {
            result = result + "-" + Integer.toString((bytes[i] & 0xff) + 256, 16).substring(1);
        }
        return result.substring(1);
    }

    /**
     * State 1 gives code 45. Local feature 494 and touch screen presence must agree, and a device
     * without a touch screen also needs the board check to pass (code 54). Then state 0 is
     * required. An enforced OLC check holds state 13 and starts the connection from its callback;
     * otherwise the check only logs and the connection starts at once.
     */
    @Override
    public void requestConnection(final ConnectionRequest request) throws CodedException {
        LOGGER.info("Connection requested: " + request);
        synchronized (nativeServer) {
            if (protocolState == 1) {
                CodedException e = new CodedException(45);
                LOGGER.log(Level.INFO, "Attempt to connect without generating server key", e);
                throw e;
            }
            boolean headless = checkLocalFeatures(new int[] {494});
            if (headless && hasTouchScreen()) {
                LOGGER.severe("This app is designed to work only on a headless device");
                throw new CodedException(54);
            }
            if (!headless && !hasTouchScreen()) {
                LOGGER.severe("This app is designed to work only on a device with a screen");
                throw new CodedException(54);
            }
            if (!hasTouchScreen() && !isCobaltCube()) {
                throw new CodedException(54);
            }
            checkProtocolState(0);
            final String type = request.getParameter(ConnectionParameters.TYPE);
            boolean olcEnforced = checkLocalFeatures(new int[] {497});
            boolean olcDisabled = checkLocalFeatures(new int[] {498});
            boolean olcTest = checkLocalFeatures(new int[] {499});
            LOGGER.info("OLC configuration: enforced=" + olcEnforced + " disabled=" + olcDisabled + " test=" + olcTest);
            if (olcDisabled) {
                LOGGER.info("Not performing OLC check");
            } else {
                Environment env = olcTest ? Environment.STAGING : Environment.PRODUCTION;
                if (olcEnforced) {
                    LOGGER.info("Performing enforcing OLC check");
                    protocolState = 13;
                    nativeServer.performCheck(env, OlcTrigger.CONNECTION, new VncCoreServer.CompletionCallback() {
                        @Override
                        public void onComplete() {
                            LOGGER.info("Enforcing OLC check succeeded");
                            protocolState = 0;
                            startConnection(request, type);
                        }

                        @Override
                        public void onFailure(OlcFailureReason olcResult) {
                            protocolState = 0;
                            LOGGER.info("Enforcing OLC check failed: " + olcResult.message);
                            // An unreachable server gives code 132, any other failure 53.
                            failWithCode(olcResult == OlcFailureReason.SERVER_UNREACHABLE ? 132 : 53);
                        }
                    });
                    return;
                }
                LOGGER.info("Performing non-enforcing OLC check");
                nativeServer.performCheck(env, OlcTrigger.CONNECTION, new VncCoreServer.CompletionCallback() {
                    @Override
                    public void onComplete() {
                        LOGGER.info("Non-enforcing OLC check succeeded");
                    }

                    @Override
                    public void onFailure(OlcFailureReason olcResult) {
                        LOGGER.info("Non-enforcing OLC check failed: " + olcResult.message);
                    }
                });
            }
            startConnection(request, type);
        }
    }

    /**
     * Same cleanup as failConnection, followed by a disconnected callback.
     */
    public final void postDestroyCallback() {
        releaseScreenStateListener();
        for (RemoteControlListener listener : remoteControlListeners) {
            listener.onControlUpdate(null);
        }
        postCallback(new DisconnectedCallback(this));
    }

    public void releaseRcsWriteLock() {
        rcsLock.writeLock().unlock();
        LOGGER.info("RCS write lock is released");
    }

    /**
     * Stores the id the native server returns for each registered name.
     */
    public void reregisterExtensions() {
        Enumeration<String> names = extensions.keys();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            extensions.get(name).id = nativeServer.registerExtension(name);
        }
    }

    /**
     * 0x0 asks the control to drop server-side scaling.
     */
    public final Bundle abortScalingRequest() throws RemoteControl.l {
        return requestServerSideScaling(0, 0);
    }

    /**
     * Single-state form; the log line includes the exception's stack.
     */
    public final void checkProtocolState(final int expectedState) throws CodedException {
        if (protocolState != expectedState) {
            final CodedException e = new CodedException(2);
            LOGGER.log(Level.INFO, "In state " + protocolState + ", but only valid in state " + expectedState, e);
            throw e;
        }
    }

    /**
     * A second call finds no handler and returns. Pending callbacks and the orientation timer are
     * cancelled and the reference cleared so nothing new is posted; the rest runs on the old
     * handler: control release, up to 20 s waiting for key generation, a reset with a 20 s join,
     * session reset, receiver removal, quitting asyncThread, component release and stopping the
     * native server.
     */
    @Override
    public synchronized void destroy() {
        Handler handler = asyncHandlerRef.get();
        if (handler == null) {
            LOGGER.warning("VncServer.destroy() already called");
            return;
        }
        cancelCallbacks();
        cancelOrientationTimer();
        asyncHandlerRef.set(null);
        handler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (stateLock) {
                    if (remoteControl != null) {
                        try {
                            remoteControl.p();
                        } catch (Throwable e) {
                            LOGGER.log(Level.SEVERE, "Unexpected error in release", e);
                        }
                        remoteControl = null;
                        rcsGeneration.incrementAndGet();
                        remoteControlStarted = false;
                        rcsEnableRequested = false;
                        rcsIterator = RCS_PRIORITY_ORDER.iterator();
                    }
                }
                Thread thread = keyGenerationThread;
                if (thread != null && thread.isAlive()) {
                    try {
                        LOGGER.info("Waiting for key generation to finish before destroying");
                        thread.join(20000L);
                        if (thread.isAlive()) {
                            LOGGER.severe("Failed to join key generation thread, continuing destroy opertion anyway");
                        }
                    } catch (InterruptedException e) {
                        // Continue destroying.
                    }
                }
                resetConnection(false, 20000);
                resetSessionState();
                h264Encoder.set(null);
                if (context != null && screenReceiver != null) {
                    context.unregisterReceiver(screenReceiver);
                    screenReceiver = null;
                    resetConnection(false);
                }
                if (asyncHandler != null) {
                    // Posting quit through asyncThread's own handler lets work already queued
                    // there run first.
                    asyncHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            asyncThread.quit();
                        }
                    });
                }
                scaler.release();
                scaler.releaseBuffers();
                orientationLock.release();
                viewportTracker.reset();
                contextInfoReporter.release();
                activityMonitor.release();
                screenMonitor.release();
                nativeServer.stopServer();
            }
        });
    }

    /**
     * reqGlEsVersion holds the major version in its upper 16 bits, so 0x20000 is OpenGL ES 2.0.
     */
    public final boolean supportsGles2() {
        ConfigurationInfo deviceConfigurationInfo = ((ActivityManager) context.getSystemService("activity"))
                .getDeviceConfigurationInfo();
        boolean supported = deviceConfigurationInfo.reqGlEsVersion >= 0x20000;
        LOGGER.info("OpenGL ES Version is " + Integer.toHexString(deviceConfigurationInfo.reqGlEsVersion));
        return supported;
    }

    /**
     * Promotes a waiting viewport and resubmits the stored source context so it is re-edited for
     * the size just sent.
     */
    public void onDesktopSizeSent(int width, int height) {
        LOGGER.info("VncSeverImpl.mlRequestResubmitContextInformationCb");

        try {
            if (pendingViewport != null) {
                activeViewport = pendingViewport;
                pendingViewport = null;
            }

            ContextInfoState ci = contextInfo;
            submitContextInformation(ci == null ? null : ci.sourceContext);
        } catch (CodedException e) {
            LOGGER.info("Unable to respond to desktop size sent notification");
        }
    }

    public void requestKeyFrame() {
        H264FrameEncoder encoder = h264Encoder.get();
        if (encoder != null) {
            encoder.requestKeyFrame();
        }
    }

    /**
     * 1 switches the text channel, 2 tracking, 5, 7 and 8 native features 0, 7 and 2, and 9
     * portrait blanking, which is ignored while a client is connected; other ids are logged.
     */
    @Override
    public void enableFeature(int feature, boolean enabled) {
        switch (feature) {
            case 1:
                textChannelEnabled = enabled;
                break;
            case 2:
                trackingEnabled = enabled;
                break;
            case 5:
                try {
                    nativeServer.enableFeature(0, enabled);
                } catch (CodedException e) {
                    LOGGER.severe("Enabling/Disabling RFB4 support failed");
                }
                break;
            case 7:
                try {
                    nativeServer.enableFeature(7, enabled);
                } catch (CodedException e) {
                    LOGGER.severe("Enabling/Disabling compareFb support failed");
                }
                break;
            case 8:
                try {
                    nativeServer.enableFeature(2, enabled);
                } catch (CodedException e) {
                    LOGGER.severe("Setting landscape on start failed");
                }
                break;
            case 9:
                if (!clientConnected) {
                    portraitBlankingEnabled = enabled;
                }
                break;
            default:
                LOGGER.info("enableFeature: unknown feature " + feature);
                break;
        }
    }

    /**
     * Calls the class's static customStaticRequest(Context, String, Bundle) reflectively; a
     * missing method returns null quietly, other failures are logged, and queryInjectionSupport
     * treats null as no reply.
     */
    public final Bundle internalCustomStaticRequest(RcsType type, String path, Bundle params) {
        String label = getRcsLabel(type);
        String className = getRcsClassName(type);
        String message;
        try {
            return (Bundle) Class.forName(className)
                    .getMethod("customStaticRequest", Context.class, String.class, Bundle.class)
                    .invoke(null, context, path, params);
        } catch (ClassNotFoundException e) {
            message = "Failed to find class for ";
        } catch (NoSuchMethodException e) {
            return null;
        } catch (SecurityException e) {
            message = "Failed due to security for ";
        } catch (IllegalAccessException e) {
            message = "Failed due to access exception for ";
        } catch (InvocationTargetException e) {
            message = "Failed due to ite for ";
        }
        LOGGER.info(message + label);
        return null;
    }

    /**
     * Matches one board by model prefix plus exact manufacturer, brand and board strings.
     */
    public final boolean isCobaltCube() {
        return Build.MODEL.startsWith("CobaltCube") && Build.MANUFACTURER.equals("rockchip")
                && Build.BRAND.equals("rockchip") && Build.BOARD.equals("rk30sdk");
    }

    /**
     * Reported with code 0, only when eventCallbacks exists.
     */
    public void reportMessage(String message) {
        AbstractCallbackListener callbacks = eventCallbacks;
        if (callbacks != null) {
            callbacks.reportMessage(0, message);
        }
    }

    /**
     * Valid only in state 12.
     */
    @Override
    public void setReadOnly(boolean readOnly) throws CodedException {
        checkProtocolState(12);
        nativeServer.setReadOnly(readOnly);
    }

    /**
     * Returns whether a built-in touch screen is present.
     */
    public final boolean hasTouchScreen() {
        // An input device counts when its sources contain all bits of SOURCE_TOUCHSCREEN (0x1002)
        // and it is not external; any exception means no touch screen.
        try {
            InputManager inputManager = (InputManager) context.getSystemService("input");
            int[] inputDeviceIds = inputManager.getInputDeviceIds();
            for (int id : inputDeviceIds) {
                InputDevice inputDevice = inputManager.getInputDevice(id);
                if ((inputDevice.getSources() & 0x1002) == 0x1002 && !isExternalDevice(inputDevice)) {
                    return true;
                }
            }
        } catch (Exception e) {
            // Treated as having no touch screen.
        }
        return false;
    }

    /**
     * Calls the class's static serviceAvailable(Context) reflectively; any reflective failure is
     * logged and reported as unavailable.
     */
    public final boolean isRcsAvailable(RcsType type) {
        String label = getRcsLabel(type);
        String className = getRcsClassName(type);
        String message;
        try {
            return (Boolean) Class.forName(className).getMethod("serviceAvailable", Context.class)
                    .invoke(null, context);
        } catch (ClassNotFoundException e) {
            message = "Failed to find class for ";
        } catch (NoSuchMethodException e) {
            message = "Failed to find method for ";
        } catch (SecurityException e) {
            message = "Failed due to security for ";
        } catch (IllegalAccessException e) {
            message = "Failed due to access exception for ";
        } catch (InvocationTargetException e) {
            message = "Failed due to ite for ";
        }
        LOGGER.info(message + label);
        return false;
    }

    /**
     * Posted only when an unblock listener exists.
     */
    public void onFramebufferUnblocked() {
        LOGGER.info("VncSeverImpl.mlFramebufferUnblockedCb");

        if (unblockListener != null) {
            postCallback(new FramebufferUnblockedTask(this));
        }
    }

    /**
     * Valid in states 0 or 1; generation runs on its own thread and reports through
     * onServerKeyGenerated.
     */
    @Override
    public void generateServerKey(final int keyBits) throws CodedException {
        checkProtocolState(0, 1);
        // State 2 lasts until KeyGenerationThread finishes and sets state 0. destroy waits up to
        // 20 s for it.
        protocolState = 2;

        keyGenerationThread = new KeyGenerationThread(keyBits);
        keyGenerationThread.start();
    }

    /**
     * Runs on the thread delivering the status, with stateLock held. A coded failure drops the
     * control, bumps the generation and restarts the iterator; the result is posted either way
     * with connectionStatus as err.
     */
    public final void finishRemoteControlSetup() {
        try {
            waitForRemoteControl();
            setupRemoteControl();
        } catch (CodedException e) {
            LOGGER.log(Level.SEVERE, "VncException when creating RemoteControl", e);
            RemoteControl control = remoteControl;
            if (control != null) {
                try {
                    control.p();
                } catch (Throwable t) {
                    LOGGER.log(Level.SEVERE, "Unexpected error in release", t);
                }
            }
            remoteControl = null;
            rcsGeneration.incrementAndGet();
            rcsIterator = RCS_PRIORITY_ORDER.iterator();
        }
        sendEnableRemoteControlResult();
    }

    /**
     * Same object as getOrientationConfig returns.
     */
    @Override
    public ComponentWatcher getContextInformationSource() {
        return contextInfoReporter;
    }

    public ComponentWatcher getOrientationConfig() {
        return contextInfoReporter;
    }

    /**
     * Logical rect of the active viewport.
     */
    public Rect getVisibleRect() {
        return activeViewport.logicalRect;
    }

    /**
     * err is connectionStatus, 0 on success.
     */
    public final void sendEnableRemoteControlResult() {
        Bundle result = new Bundle();
        result.putInt("err", connectionStatus);
        postCustomRequest("com.lantarex.enableRemoteControl", result);
    }

    /**
     * Null without a control; otherwise sends version 1 with the size under stateLock.
     */
    public final Bundle requestServerSideScaling(int width, int height) throws RemoteControl.l {
        synchronized (stateLock) {
            if (remoteControl == null) {
                return null;
            }
            Bundle request = new Bundle();
            request.putInt("v", 1);
            request.putInt("width", width);
            request.putInt("height", height);
            return remoteControl.g("com.lantarex.serversidescaling", request);
        }
    }

    /**
     * Reads the server property outside the monitor, then initialises the native server and
     * replays every saved registration.
     */
    public void initNativeServer() {
        AbstractCallbackListener callbacks = eventCallbacks;
        String property = callbacks == null ? null : callbacks.getServerProperty(0);
        synchronized (nativeServer) {
            ApplicationInfo applicationInfo = context.getApplicationInfo();
            nativeServer.initialize("Android " + Build.DISPLAY, Build.MANUFACTURER, Build.MODEL,
                    applicationInfo.nativeLibraryDir, property);
            reregisterSerials();
            reregisterFeatures();
            reregisterProvides();
            reregisterRemoteFeatureChecks();
        }
    }

    @Override
    public OrientationPolicy getOrientationLock() {
        return orientationLock;
    }

    /**
     * Failures are logged per serial and the remaining serials continue.
     */
    public final void reregisterSerials() {
        for (String serial : serials) {
            try {
                nativeServer.addDescription(serial);
            } catch (SerialException e) {
                LOGGER.severe("Failed to re-register item with serial: " + Arrays.toString(e.getSerial()));
            } catch (CodedException e) {
                LOGGER.severe("Failed to re-register item with err: " + e.code);
            }
        }
    }

    /**
     * Checks serviceAvailable first; the callback proxy is created only after that, so an
     * unavailable type doesn't bump the generation.
     */
    public final RemoteControl connectInternalRcs(RcsType type) {
        String label = getRcsLabel(type);
        String className = getRcsClassName(type);
        String message;
        try {
            Class<?> rcsClass = Class.forName(className);
            if (!(Boolean) rcsClass.getMethod("serviceAvailable", Context.class).invoke(null, context)) {
                return null;
            }
            LOGGER.info("Connecting to " + label);
            Method method = rcsClass.getMethod("getRemoteControl", Context.class, RemoteControl.f.class,
                    RemoteControl.g.class);
            // One proxy serves both callback roles and stamps them with the generation created
            // here.
            RcsCallbackProxy proxy = createCallbackProxy();
            return (RemoteControl) method.invoke(null, context, proxy, proxy);
        } catch (ClassNotFoundException e) {
            message = "Failed to find class for ";
        } catch (NoSuchMethodException e) {
            message = "Failed to find method for ";
        } catch (SecurityException e) {
            message = "Failed due to security for ";
        } catch (IllegalAccessException e) {
            message = "Failed due to access exception for ";
        } catch (InvocationTargetException e) {
            message = "Failed due to ite for ";
        }
        LOGGER.info(message + label);
        return null;
    }

    /**
     * Valid only in state 0; null until checkRemoteControls finishes, otherwise a read-only view.
     */
    @Override
    public List<RemoteControlInfo> getRemoteControlInfos() throws CodedException {
        checkProtocolState(0);
        List<RemoteControlInfo> infos = remoteControlInfos;
        if (infos == null) {
            return null;
        }
        return Collections.unmodifiableList(infos);
    }

    public FileDescriptor getFileDescriptor() {
        ParcelFileDescriptor fd = framebufferFd;
        if (fd == null) {
            return null;
        }
        return fd.getFileDescriptor();
    }

    public final void reregisterFeatures() {
        for (Pair<Integer, byte[]> feature : featureRegistrations) {
            try {
                nativeServer.addDescriptionFeature(feature.first, feature.second);
            } catch (CodedException e) {
                LOGGER.severe("Failed to re-register feature " + feature.first + " with error: " + e.code);
            }
        }
    }

    /**
     * True only while an encoder is registered and running.
     */
    public boolean isH264Encoding() {
        H264FrameEncoder encoder = h264Encoder.get();
        if (encoder != null) {
            return encoder.isRunning();
        }
        return false;
    }

    /**
     * Read under the nativeServer monitor.
     */
    @Override
    public int getProtocolState() {
        synchronized (nativeServer) {
            return protocolState;
        }
    }

    /**
     * Labels for logs; RCS_NONE throws.
     */
    public final String getRcsLabel(RcsType type) {
        switch (type) {
            case RCS_EXPLICIT_EXTERNAL:
                return "ExplicitExternalRCS";
            case RCS_EMBEDDED:
                return "eRCS";
            case RCS_SAMSUNG:
                return "SamsungRCS";
            case RCS_VIEW:
                return "vRCS";
            case RCS_EXTERNAL:
                return "ExternalRCS";
            case RCS_ROOTED:
                return "suRCS";
            default:
                throw new IllegalArgumentException("Not an RCS");
        }
    }

    public final void reregisterProvides() {
        for (Integer providedId : providedIds) {
            try {
                nativeServer.provideDescriptionFeature(providedId);
            } catch (CodedException e) {
                LOGGER.severe("Failed to re-register provides for " + providedId + " with error: " + e.code);
            }
        }
    }

    /**
     * @return The {@link VncServer} implementation class version.
     */
    @Override
    public String getVersion() {
        return "4.4.4.9730";
    }

    /**
     * Old runtime ids are cleared first, so results for ids from a previous native session find no
     * mapping.
     */
    public final void reregisterRemoteFeatureChecks() {
        runtimeFeatureMap.clear();
        for (FeatureMapping mapping : remoteFeatureChecks) {
            try {
                int runtimeId = nativeServer.addRemoteFeatureCheck(mapping.featureIds);
                runtimeFeatureMap.put(runtimeId, mapping);
            } catch (CodedException e) {
                LOGGER.severe("Failed to re-register remote feature check " + mapping.checkId + " with err " + e.code);
            }
        }
    }

    /**
     * Uses the current generation so the call passes onDeviceInfoChanged's generation check.
     */
    public void raiseDeviceInfoChanged() {
        onDeviceInfoChanged(rcsGeneration.get());
    }

    /**
     * True only while an encoder is registered and reports a frame signal.
     */
    public boolean isH264Started() {
        H264FrameEncoder encoder = h264Encoder.get();
        if (encoder != null) {
            return encoder.hasFrameSignal();
        }
        return false;
    }

    /**
     * Valid only in state 9; moves to 6 before passing the credentials on.
     */
    @Override
    public void setCredentials(String username, String sessionId) throws CodedException {
        checkProtocolState(9);
        setProtocolState(6);
        nativeServer.provideAuth(username, sessionId);
    }

    /**
     * Removing and nulling the listener makes repeated calls harmless.
     */
    public final void releaseScreenStateListener() {
        ScreenStateMonitor.Listener listener = screenStateListener;
        if (listener != null) {
            screenMonitor.removeListener(listener);
            screenStateListener = null;
        }
    }

    /**
     * Posted from the CheckRCS thread with 0 or 64.
     */
    public final void postRemoteControlCheckResult(int result) {
        postCallback(new IntCallback(this, result));
    }

    /**
     * Valid only in state 0. Names need 1 to 255 characters, a dot and only pattern characters
     * (code 60); a duplicate gives 65, checked before characters, and a 21st registration gives
     * 66.
     */
    @Override
    public ExtensionPeer registerExtension(String name, ChannelListener listener) throws CodedException {
        checkProtocolState(0);
        if (name.length() > 255) {
            LOGGER.info("Error 60: Extension '" + name + "' name too long");
            throw new CodedException(60);
        }
        if (name.length() == 0) {
            LOGGER.info("Error 60: Extension '" + name + "' name is null");
            throw new CodedException(60);
        }
        if (!name.contains(".")) {
            LOGGER.info("Error 60: Extension '" + name + "' has invalid name");
            throw new CodedException(60);
        }
        if (extensions.containsKey(name)) {
            LOGGER.info("Error 65: Extension '" + name + "' is already registered");
            throw new CodedException(65);
        }
        if (!extensionNamePattern.matcher(name).matches()) {
            LOGGER.info("Error 60: Extension '" + name + "' has forbidden characters in name");
            throw new CodedException(60);
        }
        if (extensions.size() >= 20) {
            LOGGER.info("Error 66: Extension '" + name + "': too many extensions already registered");
            throw new CodedException(66);
        }
        LOGGER.info("Registering extension '" + name + "'");
        ConnectionInfo channel = new ConnectionInfo();
        channel.name = name;
        channel.listener = listener;
        extensions.put(name, channel);
        return channel;
    }

    /**
     * Each proxy gets a new generation, which makes every earlier proxy's callbacks stale.
     */
    public final RcsCallbackProxy createCallbackProxy() {
        long generation = rcsGeneration.incrementAndGet();
        return new RcsCallbackProxy(generation, this);
    }

    /**
     * Acts only for the one RCS type it checks; failures are logged, not thrown.
     */
    public void sendSamsungRequest(String value) {
        if (currentRcsType != RcsType.RCS_SAMSUNG) {
            return;
        }
        try {
            Bundle request = new Bundle();
            request.putString("", value);
            remoteControl.h("", request);
        } catch (RemoteControl.l e) {
            LOGGER.log(Level.SEVERE, "RemoteControlService exited when queried with customRequest", e);
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "RemoteControlService threw unexpected error in customRequest", e);
        }
    }

    /**
     * Clears per-session state: native reset if requested, tracked API state, rotation mode,
     * encoder resources, resolution flag and key mapping.
     */
    public void resetSessionState() {
        nativeServer.resetIfRequested();
        apiStateTracker.reset();
        rotationMode = RotationMode.UNKNOWN;
        H264FrameEncoder encoder = h264Encoder.get();
        if (encoder != null) {
            encoder.releaseResources();
        }
        highResolution.set(false);
        keyMapper = null;
        eventMappingSet = false;
    }

    /**
     * Keeps the control when enableRemoteControl was requested.
     */
    @Override
    public void resetConnection() {
        resetConnection(true);
    }

    /**
     * Tries to connect to the RCS of the current type.
     */
    public final void connectToRcs() {
        // Leaves remoteControl holding the new control or null. When an external connection
        // throws, the code falls through to cleanup, which calls p() on any control left and bumps
        // the generation.
        LOGGER.info("Considering connecting to " + getRcsLabel(currentRcsType));
        switch (currentRcsType) {
            case RCS_EXPLICIT_EXTERNAL:
                if (explicitRcsComponent == null) {
                    return;
                }
                LOGGER.info("Connecting to explicit RCS");
                try {
                    RcsCallbackProxy proxy = createCallbackProxy();
                    remoteControl = RemoteControl.getRemoteControl(context, proxy, proxy, explicitRcsComponent);
                    return;
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Failed to connect to explicit RCS", e);
                }
                break;
            case RCS_EMBEDDED:
            case RCS_SAMSUNG:
            case RCS_VIEW:
            case RCS_ROOTED:
                // In-process types connect through reflection and give null when unavailable.
                remoteControl = connectInternalRcs(currentRcsType);
                return;
            case RCS_EXTERNAL:
                LOGGER.info("Connecting to external RCS");
                try {
                    RcsCallbackProxy proxy = createCallbackProxy();
                    remoteControl = RemoteControl.getRemoteControl(context, proxy, proxy);
                    return;
                } catch (Throwable e) {
                    LOGGER.log(Level.SEVERE, "Failed to connect to RCS", e);
                }
                break;
            default:
                throw new IllegalArgumentException("Not an RCS");
        }
        RemoteControl control = remoteControl;
        if (control == null) {
            return;
        }
        try {
            control.p();
        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE, "Failed to cleanup after failure", e);
        }
        remoteControl = null;
        rcsGeneration.incrementAndGet();
    }

    /**
     * Acts only for RCS_VIEW: the path built from TERM_CAPITALIZED is answered by adding all
     * stored serials as a string list under "texts".
     */
    public class ViewRcsCallback implements RemoteControl.g {
        @Override
        public void c(String path, Bundle message) {
            if (currentRcsType != RcsType.RCS_VIEW) {
                return;
            }
            if (path.equals("com.lantarex.get" + TERM_CAPITALIZED + "s")) {
                message.putStringArrayList("texts", new ArrayList<>(serials));
            }
        }
    }

    /**
     * Reposts every custom callback to the application; postCustomRequest drops them without
     * eventCallbacks.
     */
    public class ForwardingCallback implements RemoteControl.g {
        @Override
        public void c(String path, Bundle message) {
            VncServerImpl.this.postCustomRequest(path, message);
        }
    }

    /**
     * Warns about deprecated bits in a client display configuration.
     */
    public static class DisplayConfigValidator {
        /**
         * Keys are bit masks; warnDeprecated reports each one set in the client's capabilities or
         * pixel formats.
         */
        public static final Map<Integer, String> DEPRECATED_CAPABILITIES = new HashMap<>();
        public static final Map<Integer, String> DEPRECATED_PIXEL_FORMATS;

        static {
            DEPRECATED_CAPABILITIES.put(1, "Orientation Switch");
            DEPRECATED_CAPABILITIES.put(2, "Rotation");
            DEPRECATED_CAPABILITIES.put(8, "Downscaling");
            DEPRECATED_CAPABILITIES.put(32, "Framebuffer Alternative Text");
            DEPRECATED_PIXEL_FORMATS = new HashMap<>();
            DEPRECATED_PIXEL_FORMATS.put(128, "Other 32-bit pixel format");
            DEPRECATED_PIXEL_FORMATS.put(256, "RGB888 pixel format");
            DEPRECATED_PIXEL_FORMATS.put(32768, "Other 24-bit pixel format");
            DEPRECATED_PIXEL_FORMATS.put(131072, "RGB555 pixel format");
            DEPRECATED_PIXEL_FORMATS.put(262144, "RGB444 pixel format");
            DEPRECATED_PIXEL_FORMATS.put(524288, "RGB343 pixel format");
            DEPRECATED_PIXEL_FORMATS.put(8388608, "Other 16-bit pixel format");
            DEPRECATED_PIXEL_FORMATS.put(16777216, "Grayscale 16-bit pixel format");
            DEPRECATED_PIXEL_FORMATS.put(33554432, "Grayscale 8-bit pixel format");
        }

        /**
         * Also reports a non-zero resize factor; everything is only logged.
         */
        public static void warnDeprecated(ClientDisplayConfiguration config) {
            List<String> violations = new ArrayList<>();
            int capabilities = config.getCapabilities();
            for (Map.Entry<Integer, String> entry : DEPRECATED_CAPABILITIES.entrySet()) {
                if ((entry.getKey() & capabilities) != 0) {
                    violations.add(entry.getValue());
                }
            }
            if (config.getResizeFactor() != 0) {
                violations.add("Supported resize factor must be 0");
            }
            int pixelFormats = config.getPixelFormats();
            for (Map.Entry<Integer, String> entry : DEPRECATED_PIXEL_FORMATS.entrySet()) {
                if ((entry.getKey() & pixelFormats) != 0) {
                    violations.add(entry.getValue());
                }
            }
            if (!violations.isEmpty()) {
                LOGGER.warning("Client has sent client display configuration with deprecated bits set: ");
                for (String violation : violations) {
                    LOGGER.warning("    " + violation);
                }
            }
        }
    }

    /**
     * Acts only while the current type is the one it checks: an empty path runs verifyLive under
     * the read lock, dropped during release, and coded failures are ignored.
     */
    public class SamsungRcsCallback implements RemoteControl.g {
        @Override
        public void c(final String path, final Bundle message) {
            if (currentRcsType != RcsType.RCS_SAMSUNG) {
                return;
            }

            if (path.isEmpty()) {
                try {
                    if (!rcsLock.readLock().tryLock()) {
                        LOGGER.info("RCS is being disconnected, ignore Samsung RCS customCallback with extensionName "
                                + path);
                        return;
                    }
                    try {
                        nativeServer.verifyLive();
                    } finally {
                        rcsLock.readLock().unlock();
                    }
                } catch (CodedException e) {
                    // Ignored: the request is best effort.
                }
            }
        }
    }

    /**
     * Links a remote check's feature ids to its handler and check id; runtimeFeatureMap keys it by
     * the native runtime id.
     */
    public static class FeatureMapping {
        public FeatureCheckHandler featureHandler;
        public int[] featureIds;
        public int checkId;
    }

    /**
     * Returned by checkRemoteControls; setRemoteControlBlacklisted accepts only these.
     */
    public static class RemoteControlOption implements RemoteControlInfo {
        public final RcsType type;
        public final InjectionSupport injectionSupport;

        public RemoteControlOption(RcsType type, InjectionSupport injectionSupport) {
            this.type = type;
            this.injectionSupport = injectionSupport;
        }

        @Override
        public boolean supportsMotionInjection() {
            return injectionSupport.motion;
        }

        @Override
        public boolean supportsKeyInjection() {
            return injectionSupport.key;
        }

        public RcsType getType() {
            return type;
        }
    }

    /**
     * Immutable flags; both are true when the control gives no reply.
     */
    public static class InjectionSupport {
        public final boolean motion;
        public final boolean key;

        public InjectionSupport(boolean motion, boolean key) {
            this.motion = motion;
            this.key = key;
        }
    }

    /**
     * Thread generating the server key.
     */
    public class KeyGenerationThread extends Thread {
        /**
         * Result of generation, kept after run finishes.
         */
        public byte[] key;
        public int keyBits;

        public KeyGenerationThread(int keyBits) {
            this.keyBits = keyBits;
        }

        /**
         * State returns to 0 and the thread reference is cleared before the key is reported, so a
         * callback can start generation again.
         */
        @Override
        public void run() {
            LOGGER.info("Generating RSA key...");
            key = nativeServer.generateKey(keyBits);
            LOGGER.info("RSA key generation complete");
            keyGenerationThread = null;
            protocolState = 0;
            tearingDown.set(false);
            VncServerImpl.this.onServerKeyGenerated(key);
        }
    }

    // Accessors for the posted callbacks.
    public static Logger getLogger() {
        // Accessors used by the posted callbacks and other classes in place of direct field
        // access.
        return LOGGER;
    }

    public static SessionListener getListener(VncServerImpl s) {
        return s.sessionListener;
    }

    public static ServerListener getAsyncCallbacks(VncServerImpl s) {
        return s.asyncCallbacks;
    }

    public static VncCoreServer getNativeServer(VncServerImpl s) {
        return s.nativeServer;
    }

    public static OrientationSource getRotationListener(VncServerImpl s) {
        return s.rotationListener;
    }

    public static AbstractCallbackListener getEventCallbacks(VncServerImpl s) {
        return s.eventCallbacks;
    }

    public static AtomicBoolean getTearingDown(VncServerImpl s) {
        return s.tearingDown;
    }

    public static void setProtocolStateFor(VncServerImpl s, int state) {
        // Sets the state without any checkProtocolState gate.
        s.protocolState = state;
    }

    public static int getLastOrientation(VncServerImpl s) {
        return s.lastOrientation;
    }

    public static Connection getActiveConnection(VncServerImpl s) {
        return s.activeConnection;
    }

    public static ApiStateTracker getStatusTracker(VncServerImpl s) {
        return s.apiStateTracker;
    }

    public static void setFailure(VncServerImpl s, CodedException e) {
        s.handleVncException(e);
    }

    public static ScreenStateReceiver getScreenReceiver(VncServerImpl s) {
        return (ScreenStateReceiver) s.screenReceiver;
    }

    public static String formatBytesOf(VncServerImpl s, byte[] bytes) {
        return s.toHexString(bytes);
    }

    /**
     * No encoder, no effect.
     */
    public void flushEncoder() {
        H264FrameEncoder encoder = h264Encoder.get();
        if (encoder != null) {
            encoder.flush();
        }
    }

    /**
     * Callback posted to the async handler; removes itself from the pending list when run.
     */
    public abstract class PostedCallback implements Runnable {
        /**
         * Work of the task, run on the handler thread.
         */
        public abstract void execute();

        @Override
        public final void run() {
            // Removes itself before executing, so cancelCallbacks does not try to withdraw a task
            // already running.
            VncServerImpl.this.removeCallback(this);
            execute();
        }
    }

    public class ScreenStateReceiver extends BroadcastReceiver {
        // YieldTask's target; nothing posts YieldTask.
        public void yieldNow() {
            Thread.yield();
        }

        /**
         * Posts to asyncHandler; dropped when the async thread failed to start.
         */
        public final void postScreenOff(final boolean screenOff) {
            if (asyncHandler != null) {
                asyncHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        VncServerImpl.this.setScreenOff(screenOff);
                    }
                });
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                LOGGER.info("Screen is now off");
                screenOn = false;
                postScreenOff(true);
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                LOGGER.info("Screen is now on");
                postScreenOff(false);
                screenOn = true;
            } else if (intent.getAction().equals(Intent.ACTION_CONFIGURATION_CHANGED)) {
                LOGGER.info("Configuration has changed");
                if (asyncHandler != null) {
                    asyncHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            VncServerImpl.this.updateFlipMode();
                        }
                    });
                }
            } else {
                LOGGER.severe("Unknown action: " + intent.getAction());
            }
        }
    }

    /**
     * editedContext is what reaches the native server; sourceContext is kept to be re-edited after
     * viewport changes.
     */
    public static class ContextInfoState {
        public final List<Pair<Rect, VncContextInformation>> editedContext;
        public final List<Pair<Rect, VncContextInformation>> sourceContext;

        public ContextInfoState(List<Pair<Rect, VncContextInformation>> editedContext,
                                List<Pair<Rect, VncContextInformation>> sourceContext) {
            this.editedContext = editedContext;
            this.sourceContext = sourceContext;
        }
    }

    /**
     * logicalRect is the client-facing size, framebufferRect the device's display-oriented size;
     * scaleRect maps between them.
     */
    public static class ViewportRects {
        public final Rect logicalRect;
        public final Rect framebufferRect;

        public ViewportRects(Rect logicalRect, Rect framebufferRect) {
            this.logicalRect = logicalRect;
            this.framebufferRect = framebufferRect;
        }
    }

    /**
     * DISABLED: none; PENDING: request waiting for a control; ENABLED_ON: the control scales;
     * ENABLED_SOFTWARE: the software scaler scales; ENABLED_OFF: requested but not possible.
     */
    public enum ScalingState {
        DISABLED, PENDING, ENABLED_ON, ENABLED_SOFTWARE, ENABLED_OFF
    }

    /**
     * UNKNOWN until setupRemoteControl asks the control; SYNCHRONOUS makes startRotationMonitor
     * poll.
     */
    public enum RotationMode {
        UNKNOWN, SYNCHRONOUS, ASYNCHRONOUS
    }

    /**
     * RCS_NONE is only the initial currentRcsType and never appears in RCS_PRIORITY_ORDER.
     */
    public enum RcsType {
        RCS_EXPLICIT_EXTERNAL, RCS_EMBEDDED, RCS_SAMSUNG, RCS_VIEW, RCS_EXTERNAL, RCS_ROOTED, RCS_NONE
    }
}
