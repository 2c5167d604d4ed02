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
import android.graphics.Point;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * Issue 6 through VncServerImpl as the service creates it. An external RCS is played by FakeRcs
 * (the in-tree base with fake capture) behind a shadow of the RemoteControl client API.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControlTest.ShadowRemoteControl.class)
public class RemoteControlTest {
    @Implements(value = RemoteControl.class, isInAndroidSdk = false)
    public static class ShadowRemoteControl {
        static FakeRcs external;

        @Implementation
        protected static boolean serviceAvailable(Context context) {
            return external != null;
        }

        @Implementation
        protected static RemoteControl getRemoteControl(Context context, RemoteControl.f f, RemoteControl.g g) {
            if (external != null) {
                external.connect(f, g);
            }
            return external;
        }
    }

    static class FakeRcs extends RemoteControlBase {
        final List<Object> injected = new ArrayList<>();
        boolean capturing;

        FakeRcs() {
            super(Logger.getLogger("test"), RuntimeEnvironment.getApplication(), null, null);
        }

        void connect(RemoteControl.f f, RemoteControl.g g) {
            rotationListener = f;
            availabilityListener = g;
            f.d(0);
        }

        public int getBufferSize() { return rawSize.x * rawSize.y * 4; }
        public int setRotationLock(int rotation) { return 6; }
        public int resolveRotation() { return 6; }
        public int setScaledSize(int width, int height) { return 7; }
        public int getStatusCode() { return 0; }
        public void startCapture() { capturing = true; }
        public void halt() { capturing = false; }
        public void updateDeviceInfo() { }
        public void injectKey(KeyEvent event) { injected.add(event); }
        public void injectPointer(MotionEvent event) { injected.add(event); }
    }

    final List<Object> results = new ArrayList<>();
    VncServerImpl server;
    ShadowVncCoreServer core;

    class Listener implements SessionListener, AbstractCallbackListener {
        public void onConnecting(RemoteSession s) { }
        public void onDisconnected(RemoteSession s) { }
        public void onError(RemoteSession s, int code, Exception e) { }
        public void onBooleanPair(RemoteSession s, boolean a, boolean b) { }
        public void onKeyExchange(RemoteSession s, byte[] a, byte[] b) { }
        public void onStringPair(RemoteSession s, String user, String pass) { }
        public void onConnected(RemoteSession s, String name) { }
        public void onRunning(RemoteSession s) { }
        public void onInt(RemoteSession s, int code) { results.add(code); }
        public void onBytes(RemoteSession s, byte[] key) { }
        public void onString(RemoteSession s, String address) { }
        public String getServerProperty(int key) { return null; }
        public void reportMessage(int level, String message) { }
        public void sendBundle(String path, Bundle bundle) { results.add(path); }
        public void onRestoreOrientationLock(boolean pending, int restore) { }
    }

    void create(FakeRcs external) {
        ShadowRemoteControl.external = external;
        Listener listener = new Listener();
        server = new VncServerImpl(RuntimeEnvironment.getApplication(), listener, null, null, null, listener, null);
        core = Shadow.extract(server.nativeServer);
    }

    List<VncServerImpl.RcsType> checkRemoteControls() throws Exception {
        server.checkRemoteControls();
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<VncServerImpl.RcsType> types = new ArrayList<>();
        for (RemoteControlInfo info : server.getRegions()) {
            types.add(((VncServerImpl.RemoteControlOption) info).type);
        }
        return types;
    }

    /** What Connection.completeSetup does when the core describes the framebuffer. */
    void completeSetup() throws Exception {
        assertTrue(server.ensureRemoteControl());
        server.waitForRemoteControl();
        server.setupRemoteControl();
        server.remapFramebuffer();
    }

    @After
    public void tearDown() {
        ShadowRemoteControl.external = null;
        ProjectionRemoteControl.instance = null;
        ProjectionRemoteControl.projectionPending = false;
        ProjectionStore.clear();
        if (server != null) {
            server.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void theFirstUsableRcsIsStartedAndItsFramebufferReachesTheCore() throws Exception {
        FakeRcs rcs = new FakeRcs();
        create(rcs);
        List<VncServerImpl.RcsType> types = checkRemoteControls();
        assertEquals(0, results.get(0));
        assertTrue(types.contains(VncServerImpl.RcsType.RCS_EXTERNAL));
        assertTrue(types.contains(VncServerImpl.RcsType.RCS_VIEW));

        completeSetup();
        // The external RCS comes before the view RCS in the order: its size reached the core.
        assertEquals(rcs.rawSize.x, core.frameBuffer[0]);
        assertEquals(rcs.rawSize.y, core.frameBuffer[1]);
        assertEquals(4, core.frameBuffer[2]);
        assertNotNull(core.frameBufferFd);
        assertTrue(rcs.capturing);
    }

    @Test
    public void theViewRcsIsRefusedWithoutALicenceAndTheConnectionFailsWith64() throws Exception {
        create(null);
        assertTrue(checkRemoteControls().contains(VncServerImpl.RcsType.RCS_VIEW));
        assertTrue(server.ensureRemoteControl());
        try {
            server.waitForRemoteControl();
            fail("no licence provides screen capture");
        } catch (CodedException e) {
            assertEquals(64, e.code);
        }
        // Refused before consent was asked for.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void consentStoresTheProjectionAndCaptureRunsAsFarAsRobolectricAllows() throws Exception {
        final List<Integer> status = new ArrayList<>();
        ProjectionRemoteControl rc = new ProjectionRemoteControl(RuntimeEnvironment.getApplication(),
                status::add, (path, data) -> { });
        // The state requestProjection leaves once the licence allows capture.
        ProjectionRemoteControl.instance = rc;
        ProjectionRemoteControl.projectionPending = true;
        Activity activity = Robolectric.buildActivity(MediaProjectionActivity.class).setup().get();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, request.requestCode);
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, new Binder());
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtras(extras));
        assertTrue(activity.isFinishing());
        assertEquals(0, (int) status.get(0));
        assertTrue(ProjectionStore.hasProjection());

        ScreenCapturer capturer = ProjectionRemoteControl.createCapturer(RuntimeEnvironment.getApplication(), rc,
                rc.rawSize);
        MemoryFile memory = new MemoryFile("test", capturer.getBufferSize(rc.deviceInfo));
        capturer.start(memory, memory.length());
        capturer.updateDeviceInfo(rc.deviceInfo, 0, 0);
        assertEquals(rc.rawSize.x, rc.deviceInfo.frameBufferWidth);
        assertEquals(0, capturer.getStatusCode(0, 0));
        // No display content is drawn under Robolectric: a frame is drawn into the reader's surface.
        DefaultFrameSource source = (DefaultFrameSource) ((ProjectionCapturer) capturer).framebuffer.frameSource;
        android.graphics.Canvas canvas = source.imageReader.getSurface().lockCanvas(null);
        canvas.drawColor(android.graphics.Color.RED);
        source.imageReader.getSurface().unlockCanvasAndPost(canvas);
        byte[] pixel = new byte[4];
        for (int i = 0; i < 300 && pixel[0] == 0; i++) {
            Thread.sleep(10);
            memory.readBytes(pixel, 0, 0, 4);
        }
        assertEquals((byte) 0xff, pixel[0]);
        capturer.stop();
        memory.close();
    }
}
