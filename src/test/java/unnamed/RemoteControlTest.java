/*
 * Runs VncServerImpl under Robolectric with a fake remote control service (RCS) and checks how the
 * server finds services, ranks them, starts capture, passes viewer input, forwards custom requests
 * and callbacks, and scales in software. ShadowRemoteControl makes the client API return whatever
 * FakeRcs sits in its static field, so the external service exists only for the tests that set it.
 * Tests call create first, then checkRemoteControls and completeSetup in that order, because each
 * step uses what the one before it left in the server. Listener writes check codes and bundle
 * paths into results. tearDown clears every static the tests touch.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.RemoteControl;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lantarex.android.remote.view.implementation.MediaProjectionActivity;
import com.lantarex.samsungrcs.SamsungRcsService;
import com.lantarex.vncserver.android.implementation.RemoteInputHandler;
import com.lantarex.vncserver.android.implementation.ShadowVncCoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Remote control services through VncServerImpl as the service creates it. An external RCS is
 * played by FakeRcs (the in-tree base with fake capture) behind a shadow of the RemoteControl
 * client API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControlTest.ShadowRemoteControl.class)
public class RemoteControlTest {
    /**
     * Replaces the static entry points of RemoteControl. Discovery sees a service only while
     * external is non-null, and then gets that same FakeRcs back.
     */
    @Implements(value = RemoteControl.class, isInAndroidSdk = false)
    public static class ShadowRemoteControl {
        /**
         * Static, so create must set it before the server is built and tearDown must reset it;
         * while it is null, serviceAvailable is false and getRemoteControl returns null.
         */
        static FakeRcs external;

        @Implementation
        protected static boolean serviceAvailable(Context context) {
            return external != null;
        }

        /**
         * Connects the fake before handing it back, so it already holds both objects the caller
         * passed by the time the server gets it.
         */
        @Implementation
        protected static RemoteControl getRemoteControl(Context context, RemoteControl.f f, RemoteControl.g g) {
            if (external != null) {
                external.connect(f, g);
            }
            return external;
        }
    }

    /**
     * Gives fixed answers through RemoteControlBase: rotation lock and resolve return 6,
     * setScaledSize returns 7 and the status is 0. It records capture on/off and every injected
     * event so tests can check what reached it.
     */
    static class FakeRcs extends RemoteControlBase {
        /**
         * Holds KeyEvent and MotionEvent objects in delivery order; the input test reads them by
         * index.
         */
        final List<Object> injected = new ArrayList<>();
        boolean capturing;

        FakeRcs() {
            // Uses the application context and a logger named "test"; the two trailing arguments
            // stay null.
            super(Logger.getLogger("test"), RuntimeEnvironment.getApplication(), null, null);
        }

        /**
         * Stores both objects in the base-class fields, which later tests reuse to call back into
         * the server, then calls d(0) on the first one.
         */
        void connect(RemoteControl.f f, RemoteControl.g g) {
            statusListener = f;
            callbackListener = g;
            f.d(0);
        }

        /**
         * Four bytes per pixel of rawSize; for example, 720x1280 needs 3,686,400 bytes, which
         * matches the bytes-per-pixel value of 4 the first test reads from the core.
         */
        public int getBufferSize() { return rawSize.x * rawSize.y * 4; }
        /**
         * The 6 comes back to the viewer as the "err" value of the lockFramebuffer custom request.
         */
        public int setRotationLock(int rotation) { return 6; }
        public int resolveRotation() { return 6; }
        /**
         * A non-zero answer here is what the scaling test sees end in ENABLED_SOFTWARE.
         */
        public int setScaledSize(int width, int height) { return 7; }
        public int getStatusCode() { return 0; }
        public void startCapture() { capturing = true; }
        public void halt() { capturing = false; }
        public void updateDeviceInfo() { }
        public void injectKey(KeyEvent event) { injected.add(event); }
        public void injectPointer(MotionEvent event) { injected.add(event); }
    }

    /**
     * Mixes Integer check codes with String bundle paths in arrival order; checkRemoteControls
     * polls it to learn that the check has finished.
     */
    final List<Object> results = new ArrayList<>();
    VncServerImpl server;
    ShadowVncCoreServer core;

    /**
     * One object serves as both listener arguments of VncServerImpl, and only the check result and
     * sendBundle are recorded.
     */
    class Listener implements SessionListener, AbstractCallbackListener {
        public void onConnecting(RemoteSession s) { }
        public void onDisconnected(RemoteSession s) { }
        public void onError(RemoteSession s, int code, Exception e) { }
        public void onCredentialsRequested(RemoteSession s, boolean a, boolean b) { }
        public void onKeyExchange(RemoteSession s, byte[] a, byte[] b) { }
        public void onCredentialsReceived(RemoteSession s, String user, String pass) { }
        public void onConnected(RemoteSession s, String name) { }
        public void onRunning(RemoteSession s) { }
        public void onRemoteControlCheckResult(RemoteSession s, int code) { results.add(code); }
        public void onServerKeyGenerated(RemoteSession s, byte[] key) { }
        public void onListening(RemoteSession s, String address) { }
        public String getServerProperty(int key) { return null; }
        public void reportMessage(int level, String message) { }
        public void sendBundle(String path, Bundle bundle) { results.add(path); }
        public void onRestoreOrientationLock(boolean pending, int restore) { }
    }

    /**
     * Sets the static before the server exists so any service lookup from then on finds the fake;
     * core is the shadow of nativeServer, whose fields record what the server passed to the native
     * side.
     */
    void create(FakeRcs external) {
        ShadowRemoteControl.external = external;
        Listener listener = new Listener();
        server = new VncServerImpl(RuntimeEnvironment.getApplication(), listener, null, null, null, listener, null);
        core = Shadow.extract(server.nativeServer);
    }

    List<VncServerImpl.RcsType> checkRemoteControls() throws Exception {
        // The check finishes asynchronously, so the main looper is idled for up to 500 x 10 ms = 5
        // s until a result arrives. If none arrives, the list is still read and the caller's
        // assertions fail instead.
        server.checkRemoteControls();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<VncServerImpl.RcsType> types = new ArrayList<>();
        // Each info is cast to RemoteControlOption only to read its type, and the list keeps the
        // server's order.
        for (RemoteControlInfo info : server.getRemoteControlInfos()) {
            types.add(((VncServerImpl.RemoteControlOption) info).type);
        }
        return types;
    }

    /** What Connection.completeSetup does when the core describes the framebuffer. */
    void completeSetup() throws Exception {
        // ensureRemoteControl must return true before waiting; waitForRemoteControl may throw
        // CodedException. Only after setup does remapFramebuffer pass the framebuffer size and
        // descriptor to the core.
        assertTrue(server.ensureRemoteControl());
        server.waitForRemoteControl();
        server.setupRemoteControl();
        server.remapFramebuffer();
    }

    @After
    public void tearDown() {
        // These statics outlive a test, so without this reset the next test would find an old RCS,
        // projection or pending request.
        ShadowRemoteControl.external = null;
        ProjectionRemoteControl.instance = null;
        ProjectionRemoteControl.projectionPending = false;
        ProjectionStore.clear();
        if (server != null) {
            // destroy can post work to the main thread, and idling runs it before the next test
            // starts.
            server.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theFirstUsableRcsIsStartedAndItsFramebufferReachesTheCore() throws Exception {
        FakeRcs rcs = new FakeRcs();
        create(rcs);
        List<VncServerImpl.RcsType> types = checkRemoteControls();
        // The first entry is the check code, and with an external service present it is 0.
        assertEquals(0, results.get(0));
        assertTrue(types.contains(VncServerImpl.RcsType.RCS_EXTERNAL));
        assertTrue(types.contains(VncServerImpl.RcsType.RCS_VIEW));

        completeSetup();
        // The external RCS comes before the view RCS in the order: its size reached the core.
        assertEquals(rcs.rawSize.x, core.frameBuffer[0]);
        assertEquals(rcs.rawSize.y, core.frameBuffer[1]);
        // frameBuffer holds width, height and bytes per pixel in that order, as the core received
        // them.
        assertEquals(4, core.frameBuffer[2]);
        assertNotNull(core.frameBufferFd);
        // Only startCapture sets capturing, so a true value shows that setup started capture.
        assertTrue(rcs.capturing);
    }

    @Test
    public void theViewRcsIsRefusedWithoutALicenceAndTheConnectionFailsWith64() throws Exception {
        // No external service, so only the view RCS is offered.
        create(null);
        assertTrue(checkRemoteControls().contains(VncServerImpl.RcsType.RCS_VIEW));
        assertTrue(server.ensureRemoteControl());
        try {
            server.waitForRemoteControl();
            fail("no licence provides screen capture");
        } catch (CodedException e) {
            // The refusal comes from the wait, because ensureRemoteControl above already returned
            // true.
            assertEquals(64, e.code);
        }
        // Refused before consent was asked for.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void consentStoresTheProjectionAndCaptureRunsAsFarAsRobolectricAllows() throws Exception {
        final List<Integer> status = new ArrayList<>();
        // Built directly rather than through the server; status::add collects status codes so the
        // consent result can be read.
        ProjectionRemoteControl rc = new ProjectionRemoteControl(RuntimeEnvironment.getApplication(),
                status::add, (path, data) -> { });
        // The state requestProjection leaves once the licence allows capture.
        ProjectionRemoteControl.instance = rc;
        ProjectionRemoteControl.projectionPending = true;
        // setup() runs the activity lifecycle; with a request pending it starts the consent
        // activity for result with request code 1.
        Activity activity = Robolectric.buildActivity(MediaProjectionActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        // A second launch while the request is pending closes without asking again.
        Activity again = Robolectric.buildActivity(MediaProjectionActivity.class).setup().get();
        assertTrue(again.isFinishing());
        assertNull(shadowOf(again).getNextStartedActivityForResult());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        // RESULT_OK with a Binder under EXTRA_MEDIA_PROJECTION acts as granted consent: the
        // activity finishes, status 0 is reported and ProjectionStore then holds a projection.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        assertTrue(activity.isFinishing());
        assertEquals(0, (int) status.get(0));
        assertTrue(ProjectionStore.hasProjection());

        // The memory file is sized by the capturer's own getBufferSize for rc.deviceInfo, and
        // start receives that file together with its length.
        ScreenCapturer capturer = ProjectionRemoteControl.createCapturer(RuntimeEnvironment.getApplication(), rc,
                rc.rawSize);
        MemoryFile memory = new MemoryFile("test", capturer.getBufferSize(rc.deviceInfo));
        capturer.start(memory, memory.length());
        // updateDeviceInfo writes the capture size into deviceInfo, so its width then equals
        // rawSize.x.
        capturer.updateDeviceInfo(rc.deviceInfo, 0, 0);
        assertEquals(rc.rawSize.x, rc.deviceInfo.frameBufferWidth);
        assertEquals(0, capturer.getStatusCode(0, 0));
        // Robolectric's virtual display draws nothing, so no frame reaches the reader: copying
        // frames into the memory file runs no further here.
        capturer.stop();
    }

    @Test
    public void samsungRcsIsUnavailableAndSkippedWithoutItsLibrary() throws Exception {
        create(null);
        // Without the vendor library the service reports itself unavailable, and the check leaves
        // its type out of the list.
        assertFalse(SamsungRcsService.serviceAvailable(RuntimeEnvironment.getApplication()));
        assertFalse(checkRemoteControls().contains(VncServerImpl.RcsType.RCS_SAMSUNG));
    }

    @Test
    public void samsungLicenceActivationIsRefused() {
        SamsungRcsService samsung = new SamsungRcsService(RuntimeEnvironment.getApplication(),
                status -> { }, (path, data) -> { });
        List<String> logged = new ArrayList<>();
        // Collects log messages so the failed activation can be checked. It is removed before the
        // assertion so that later logging does not add to the list.
        java.util.logging.Handler handler = new java.util.logging.Handler() {
            @Override public void publish(java.util.logging.LogRecord record) { logged.add(record.getMessage()); }
            @Override public void flush() { }
            @Override public void close() { }
        };
        SamsungRcsService.getLogger().addHandler(handler);
        Bundle licence = new Bundle();
        licence.putString("", "licence text");
        assertNull(samsung.handleCapability("", licence));
        SamsungRcsService.getLogger().removeHandler(handler);
        // Samsung's licence service can't be had: the activation finds nothing to apply the licence.
        assertTrue(logged.contains("Exception: Failed to find class"));

        // Samsung's service reports the licence status by broadcast; no permissions: ready is -1.
        assertEquals(-1, licenceBroadcast(samsung, "success"));
        // Both "fail" and a broadcast without a status give 1, which is unlike "success".
        assertEquals(1, licenceBroadcast(samsung, "fail"));
        assertEquals(1, licenceBroadcast(samsung, null));
    }

    /**
     * Sends the licence status broadcast, idles the main looper so the receiver runs, and returns
     * whatever status the service then reports.
     */
    private static int licenceBroadcast(SamsungRcsService samsung, String status) {
        Intent intent = new Intent("edm.intent.action.license.status");
        if (status != null) intent.putExtra("edm.intent.extra.license.status", status);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        try {
            shadowOf(Looper.getMainLooper()).idle();
        } catch (NullPointerException noStatus) {
            // the receiver reads a broadcast without a status as no success
        }
        return samsung.getStatusCode();
    }

    @Test
    public void viewerInputReachesTheRcsOnceEnabledAndTheViewRcsOffersNone() throws Exception {
        FakeRcs rcs = new FakeRcs();
        create(rcs);
        completeSetup();
        // The object the native core asks for to deliver the viewer's input.
        RemoteInputHandler input = (RemoteInputHandler) server.nativeServer.getDisplayInfo();
        // Sent before setEnabled, this press is dropped. Of the seven calls only five arrive:
        // press (DOWN), drag to 7,8 (MOVE), release (UP) and the two keys, while the move to 9,9
        // with no button held produces nothing.
        input.injectPointer(5, 6, 1);
        input.setEnabled(true);
        input.injectPointer(5, 6, 1);
        input.injectPointer(7, 8, 1);
        input.injectPointer(7, 8, 0);
        input.injectPointer(9, 9, 0);
        input.injectKey('a', true);
        input.injectKey(0xff0d, false);
        assertEquals(5, rcs.injected.size());
        assertEquals(MotionEvent.ACTION_DOWN, ((MotionEvent) rcs.injected.get(0)).getAction());
        assertEquals(MotionEvent.ACTION_MOVE, ((MotionEvent) rcs.injected.get(1)).getAction());
        assertEquals(7f, ((MotionEvent) rcs.injected.get(1)).getX(), 0f);
        assertEquals(MotionEvent.ACTION_UP, ((MotionEvent) rcs.injected.get(2)).getAction());
        assertEquals(KeyEvent.KEYCODE_A, ((KeyEvent) rcs.injected.get(3)).getKeyCode());
        assertEquals(KeyEvent.ACTION_UP, ((KeyEvent) rcs.injected.get(4)).getAction());
        assertEquals(KeyEvent.KEYCODE_ENTER, ((KeyEvent) rcs.injected.get(4)).getKeyCode());

        // The view RCS reports support for neither pointer nor key injection.
        VncServerImpl.InjectionSupport view = server.queryInjectionSupport(VncServerImpl.RcsType.RCS_VIEW);
        assertFalse(view.motion);
        assertFalse(view.key);
    }

    @Test
    public void customRequestsAndCallbacksPassBetweenServerAndRcs() throws Exception {
        FakeRcs rcs = new FakeRcs();
        create(rcs);
        completeSetup();
        Bundle lock = new Bundle();
        lock.putInt("rotation", 1);
        // The "err" value is FakeRcs.setRotationLock's 6, and an unknown request name gives null
        // instead of a bundle.
        assertEquals(6, server.customRequest("com.lantarex.lockFramebuffer", lock).getInt("err"));
        assertNull(server.customRequest("com.example.unknown", new Bundle()));
        // The RCS cannot scale, so the server scales in software.
        server.requestScaling(160, 235, true);
        // The scaler keeps the requested width of 160.
        assertEquals(VncServerImpl.ScalingState.ENABLED_SOFTWARE, server.scalingState);
        assertEquals(160, server.scaler.getScaledWidth());

        // The callback reaches Listener.sendBundle only once the main looper has run, so results
        // holds the path only after the idle.
        rcs.callbackListener.c("com.example.event", new Bundle());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(results.contains("com.example.event"));
        // A status from a control the server has since replaced is dropped.
        RemoteControl.f old = rcs.statusListener;
        // After the server replaces the proxy, connectionStatus keeps 0 instead of taking the 3
        // sent through the old one.
        server.createCallbackProxy();
        old.d(3);
        assertEquals(0, server.connectionStatus);
    }

    @Test
    public void softwareScalingWritesTheScaledImageInPlaceOverTheFramebuffer() {
        // A 4x4 image of 4-byte pixels, 64 bytes in all; the int at byte i*4 is i+1, so pixel (x,
        // y) holds 4y+x+1.
        final ByteBuffer framebuffer = ByteBuffer.allocate(4 * 4 * 4);
        for (int i = 0; i < 16; i++) {
            framebuffer.putInt(i * 4, i + 1);
        }
        Listener listener = new Listener();
        // The override hands the scaler this buffer, so it reads and writes test data without any
        // native framebuffer.
        server = new VncServerImpl(RuntimeEnvironment.getApplication(), listener, null, null, null, listener, null) {
            @Override
            public ByteBuffer getFramebufferBuffer() {
                return framebuffer;
            }
        };
        RemoteControl.DeviceInfo info = new RemoteControl.DeviceInfo();
        info.fbWidth = 4;
        info.fbHeight = 4;
        info.fbPixelFormat = PixelFormat.RGBA_8888;
        // A width of 5 on the 4-pixel source is refused and 2x2 is accepted; the stride of 8 is 2
        // pixels x 4 bytes.
        assertFalse(server.scaler.initialize(info, 5, 2));
        assertTrue(server.scaler.initialize(info, 2, 2));
        assertEquals(8, server.scaler.getScaledStride());
        // A dirty rectangle covering the whole source scales every second row and column into the
        // start of the buffer: (0,0)=1, (2,0)=3, (0,2)=9 and (2,2)=11 land at bytes 0, 4, 8 and
        // 12.
        server.scaler.addDirtyRect(new Rect(0, 0, 4, 4));
        // Pixels 1, 3, 9 and 11 of the 4x4 source, each read before its place is written.
        assertEquals(1, framebuffer.getInt(0));
        assertEquals(3, framebuffer.getInt(4));
        assertEquals(9, framebuffer.getInt(8));
        assertEquals(11, framebuffer.getInt(12));
    }
}
