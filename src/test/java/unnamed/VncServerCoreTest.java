/*
 * Drives VncServerImpl through the Robolectric shadow of VncCoreServer: the test calls core
 * methods the way the native side would, the server turns them into listener calls, and the
 * server's answers are read back from shadow fields. Listener writes every event name and argument
 * into parallel lists. last idles the main looper and returns the newest argument, and await polls
 * for events that arrive asynchronously. create decides whether a server listener receives
 * protocol requests or the server answers them itself.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;

import com.lantarex.vncserver.android.implementation.ShadowVncCoreServer;
import com.lantarex.vncserver.android.implementation.VncCoreServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Drives VncServerImpl as the service creates it (on the main thread, no Handler given),
 * the core's callbacks called as the native core calls them, and what reached the core read from
 * its stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VncServerCoreTest {
    /**
     * events and args grow together, so args at index i belongs to the event at index i.
     */
    final List<String> events = new ArrayList<>();
    final List<Object> args = new ArrayList<>();
    VncServerImpl server;
    VncCoreServer core;
    ShadowVncCoreServer shadow;
    // Thrown by the listener, once recorded, while set.
    RuntimeException thrown;

    class Listener implements ServerListener, AbstractCallbackListener, ChannelListener {
        /**
         * Records before throwing, so an event is visible even when the listener fails.
         */
        void on(String event, Object arg) {
            events.add(event);
            args.add(arg);
            if (thrown != null) {
                throw thrown;
            }
        }

        public void onConnecting(RemoteSession s) { on("connecting", null); }
        public void onDisconnected(RemoteSession s) { on("disconnected", null); }
        public void onError(RemoteSession s, int code, Exception e) { on("error", code); }
        public void onCredentialsRequested(RemoteSession s, boolean a, boolean b) { on("settings", a); }
        public void onKeyExchange(RemoteSession s, byte[] a, byte[] b) { on("trust", a); }
        public void onCredentialsReceived(RemoteSession s, String user, String pass) { on("auth", user + ":" + pass); }
        public void onConnected(RemoteSession s, String name) { on("connected", name); }
        public void onRunning(RemoteSession s) { on("running", null); }
        public void onRemoteControlCheckResult(RemoteSession s, int code) { on("rcs", code); }
        public void onServerKeyGenerated(RemoteSession s, byte[] key) { on("key", key); }
        public void onListening(RemoteSession s, String address) { on("listening", address); }
        public void onEventMappingRequest(int srcType, int keyCode) { on("eventMapping", srcType); }
        public void onDeviceStatusRequest(DeviceStatus request, DeviceStatus reply) { on("deviceStatus", reply); }
        public void onFramebufferBlocked(Rect rect, FramebufferBlockingNotification n) { on("fbBlocked", n); }
        public void onClientDisplayConfig(ClientDisplayConfiguration c, ServerEventConfiguration e) { on("displayConfig", e); }
        public void onServerDisplayConfig(VncDisplayConfiguration c) { on("serverDisplayConfig", c); }
        public void onAudioBlocked(VncAudioBlockingNotification n) { on("audioBlocked", n.getReason()); }
        public void onClientEventConfig(ClientEventConfiguration c, Map<Integer, Integer> m) { on("eventConfig", m); }
        public String getServerProperty(int key) { return null; }
        public void reportMessage(int level, String message) { on("message", message); }
        public void sendBundle(String path, Bundle bundle) { on("custom", path); }
        public void onRestoreOrientationLock(boolean pending, int restore) { }
        public void onDataReceived(RemoteSession s, ExtensionPeer p, byte[] d, int off, int len) { on("extData", len); }
        public void onStateChanged(RemoteSession s, ExtensionPeer p, boolean on) { on("extState", on); }
    }

    final Listener listener = new Listener();

    /**
     * With false, the fourth argument is null and the server answers device status, blocking,
     * mapping and configuration requests itself.
     */
    void create(boolean withServerListener) {
        server = new VncServerImpl(RuntimeEnvironment.getApplication(), listener, null,
                withServerListener ? listener : null, null, listener, null);
        core = server.nativeServer;
        shadow = Shadow.extract(core);
    }

    /**
     * The server delivers listener calls on the main thread, so the looper is idled first;
     * lastIndexOf picks the newest occurrence.
     */
    Object last(String event) {
        shadowOf(Looper.getMainLooper()).idle();
        int i = events.lastIndexOf(event);
        assertTrue(event + " not in " + events, i >= 0);
        return args.get(i);
    }

    /** Lets the main thread run until the event is reported, for 20 s at most. */
    void await(String event) throws InterruptedException {
        // 2000 x 10 ms; it returns silently on timeout, and the following last call then fails
        // with the events seen so far.
        for (int i = 0; i < 2000 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.destroy();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void createConfigureAndDestroyAsTheServiceDoes() throws Exception {
        create(false);
        // The first init argument starts with "Android ", and the first config argument is the
        // package name.
        assertTrue(shadow.initArgs[0].startsWith("Android "));
        assertEquals(RuntimeEnvironment.getApplication().getPackageName(), shadow.configArgs[0]);
        assertEquals(0, server.getProtocolState());
        try {
            // A licence the core cannot verify throws CodedException and leaves serials empty.
            server.loadResource("-----BEGIN LICENCE-----");
            fail("the stand-in core has no licence key");
        } catch (CodedException e) {
            assertTrue(server.serials.isEmpty());
        }
        // The key arrives asynchronously through onServerKeyGenerated, and the protocol state
        // stays 0.
        server.generateServerKey(512);
        await("key");
        byte[] key = (byte[]) last("key");
        assertEquals(0, server.getProtocolState());
        server.setServerKey(key);
        server.sendServerKey();
        // setServerKey followed by sendServerKey gives the core exactly these bytes as its
        // signature.
        assertArrayEquals(key, core.getServerSignature());
        server.enableFeature(5, true);
        assertEquals(true, shadow.features.get(0));
        assertNotNull(server.registerExtension("com.example.ext", listener));
        server.registerH264Encoder(null, false);
        server.checkRemoteControls();
        await("rcs");
        // 64 when no remote control service is available, 0 otherwise.
        assertEquals(server.getRemoteControlInfos().isEmpty() ? 64 : 0, last("rcs"));
        // resetConnection ends in the disconnected listener call.
        server.resetConnection();
        last("disconnected");
    }

    @Test
    public void protocolEventsFromTheCoreReachTheAppAndItsAnswersTheCore() throws Exception {
        create(true);
        server.setServerKey(new byte[] {9});
        server.sendServerKey();
        // Each core call below produces one listener event, and each server answer is checked in
        // the shadow.
        core.setOutputFile("127.0.0.1:5900");
        assertEquals("127.0.0.1:5900", last("listening"));
        core.setDisplayName("viewer");
        assertEquals("viewer", last("connected"));
        core.startServer();
        last("running");

        core.setAuthKeys("user".getBytes(), "secret".getBytes());
        assertEquals("user:secret", last("auth"));
        // Accepting the credentials reaches the core and moves the protocol state to 6.
        server.setAuthenticationResult(true);
        assertEquals(true, shadow.authAccepted);
        assertEquals(6, server.getProtocolState());

        core.setWaitFlags(true, false);
        assertEquals(true, last("settings"));
        server.setCredentials("user", "session");
        assertArrayEquals(new String[] {"user", "session"}, shadow.auth);

        core.setCredentialBundle(new byte[] {1}, new byte[] {2});
        assertArrayEquals(new byte[] {1}, (byte[]) last("trust"));

        core.sendMlDeviceStatusPair(new DeviceStatus(0), new DeviceStatus(0xff));
        DeviceStatus reply = (DeviceStatus) last("deviceStatus");
        // The reply goes back unchanged, and the shadow keeps its features.
        server.sendDeviceStatusReply(reply);
        assertEquals(reply.getFeatures(), shadow.deviceStatus);

        core.sendFrameBufferBlocking(new Rect(0, 0, 10, 10), new FramebufferBlockingNotification(7, 3, 1));
        server.handleBlockedFramebuffer((FramebufferBlockingNotification) last("fbBlocked"));
        assertEquals(List.of(7), shadow.blockingHandled);

        core.sendMlCommand(new VncAudioBlockingNotification(2));
        assertEquals(2, last("audioBlocked"));

        core.setCompressionLevel(5, 0);
        assertEquals(5, last("eventMapping"));
        server.sendEventMappingReply(5);
        assertEquals(List.of(5), shadow.eventMappingReplies);

        // Passing the current rcsGeneration makes the callback count as coming from the live
        // control, so it reaches sendBundle.
        server.onCustomCallback(server.rcsGeneration.get(), "com.example.request", new Bundle());
        assertEquals("com.example.request", last("custom"));

        // setPort(7) ends in onError with code 7.
        core.setPort(7);
        assertEquals(7, last("error"));
    }

    @Test
    public void extensionStateAndDataReachTheirListener() throws Exception {
        create(false);
        ExtensionPeer peer = server.registerExtension("com.example.ext", listener);
        // State and data events name the registered extension, and the data event carries length
        // 3.
        core.setOption("com.example.ext", true);
        assertEquals(true, last("extState"));
        core.setOptionBytes("com.example.ext", new byte[3]);
        assertEquals(3, last("extData"));
        // The state is set to 12 before sending; offset 1 and length 2 of {1,2,3} send {2,3}.
        VncServerImpl.setProtocolStateFor(server, 12);
        server.sendExtensionMessage(peer, new byte[] {1, 2, 3}, 1, 2);
        assertArrayEquals(new byte[] {2, 3}, shadow.extensionMessages.get(0));
    }

    @Test
    public void portraitDesktopSizeWithoutOrientationSourceFailsTheConnection() {
        create(false);
        // 480x800 is taller than wide, and with no orientation source the connection fails with
        // error 60.
        core.setDimensions(480, 800);
        assertEquals(60, last("error"));
    }

    @Test
    public void clipboardTextCrossesBothWays() {
        create(false);
        // The transport must exist before clipboard data arrives. Incoming bytes land on the
        // system clipboard, and onTextReceived sends text bytes to the core.
        server.createTransport();
        core.setClipboardData("caf\u00e9".getBytes());
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
        assertEquals("caf\u00e9", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        server.onTextReceived("text");
        assertArrayEquals("text".getBytes(), shadow.clipboard);
    }

    @Test
    public void eventConfigurationAndKeyRemapReachTheCore() throws Exception {
        create(true);
        // The viewer lacks device key 0x3000020D but has 0x3000020B, its listed stand-in.
        ClientDisplayConfiguration display = new ClientDisplayConfiguration(800, 480, 0, 0, 0);
        core.applyEventMapping(display, new ServerEventConfiguration("xx", "XX", "xx", "XX", 0, 0, 0, 0, 0));
        ServerEventConfiguration adjusted = (ServerEventConfiguration) last("displayConfig");
        // The state is 52 while the configuration awaits a reply and 53 once it has been sent.
        assertEquals(52, server.getProtocolState());
        server.sendServerEventConfig(adjusted);
        assertEquals(53, server.getProtocolState());
        assertEquals(adjusted.getDeviceKeys(), shadow.serverEventConfig[5]);

        core.sendMlRequest(new ClientEventConfiguration(0x1, 0x800, 0, 0x8, 1));
        @SuppressWarnings("unchecked")
        Map<Integer, Integer> map = (Map<Integer, Integer>) last("eventConfig");
        server.sendEventMapping(map);
        assertEquals(0x3000020D, shadow.eventMapping[2][0x0B]);
        assertEquals(0x30000000, shadow.eventMapping[0][0]);
        assertNotNull(shadow.contextInformation);
    }

    @Test
    public void withoutServerListenerTheServerAnswersItself() {
        create(false);
        core.sendMlDeviceStatusPair(new DeviceStatus(0), new DeviceStatus(0));
        // With no server listener, every request is answered by the server: a device status,
        // blocking id 9, mapping reply 4, an event configuration and state 53.
        assertTrue(shadow.deviceStatus >= 0);
        core.sendFrameBufferBlocking(new Rect(), new FramebufferBlockingNotification(9, 0, 0));
        assertEquals(List.of(9), shadow.blockingHandled);
        core.setCompressionLevel(4, 0);
        assertEquals(List.of(4), shadow.eventMappingReplies);
        core.applyEventMapping(new ClientDisplayConfiguration(800, 480, 0, 0, 0),
                new ServerEventConfiguration("xx", "XX", "xx", "XX", 0, 0, 0, 0, 0));
        assertEquals(53, server.getProtocolState());
        assertNotNull(shadow.serverEventConfig);
    }

    @Test
    public void version13RefusesDeprecatedServerConfigurations() throws Exception {
        create(false);
        // Minor version 3 with the state forced to 52 for the event configuration and to 50 for
        // the display configuration.
        shadow.minorVersion = 3;
        VncServerImpl.setProtocolStateFor(server, 52);
        assertCode(68, () -> server.sendServerEventConfig(
                new ServerEventConfiguration("en", "US", "en", "US", 0x8b, 0x1000, 0, 0x9, 0)));
        VncServerImpl.setProtocolStateFor(server, 50);
        assertCode(68, () -> server.sendServerDisplayConfig(new VncDisplayConfiguration(1, 3, 1, 1, 1, 1)));
        // The same display configuration with 8 as its third value is accepted and stored at index
        // 2.
        server.sendServerDisplayConfig(new VncDisplayConfiguration(1, 3, 8, 1, 1, 1));
        assertEquals(8, shadow.serverDisplayConfig[2]);
        // In state 50 an authentication result is refused with code 2.
        assertCode(2, () -> server.setAuthenticationResult(true));
    }

    @Test
    public void aStopRequestWakesAThreadWaitingForTheCore() throws Exception {
        create(false);
        // markConnected makes awaitReady block, and the sleep lets the waiter reach it;
        // setStopRequested must then wake it within 2 s.
        core.markConnected();
        Thread waiter = new Thread(core::awaitReady);
        waiter.start();
        Thread.sleep(100);
        core.setStopRequested(true);
        waiter.join(2000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void aThrowingDisconnectOrErrorListenerStillEndsTheTeardown() {
        create(false);
        thrown = new IllegalStateException("from the app");
        // onTearDown sets tearingDown; the listener throws on disconnected and again on error, yet
        // the flag is cleared both times.
        server.onTearDown();
        server.resetConnection();
        last("disconnected");
        assertFalse(server.tearingDown.get());
        server.onTearDown();
        core.setPort(7);
        assertEquals(7, last("error"));
        assertFalse(server.tearingDown.get());
    }

    /** A core that takes no input bytes while full is set. */
    @DoNotInstrument
    @Implements(value = VncCoreServer.class, isInAndroidSdk = false)
    public static class FullCore extends ShadowVncCoreServer {
        /**
         * Volatile because the session thread reads it while the test thread writes it in finally.
         */
        static volatile boolean full;

        @Implementation
        @Override
        protected int a(byte[] data, int offset, int length) {
            // Returning 0 while full leaves the queued input unconsumed.
            return full ? 0 : super.a(data, offset, length);
        }
    }

    @Test
    @Config(shadows = FullCore.class)
    public void aSessionDroppedWithInputTheCoreNoLongerTakesEnds() throws Exception {
        create(false);
        FullCore.full = true;
        core.markConnected();
        // Three bytes are queued and the session is disconnected, yet handleConnection must return
        // within 2 s; a CodedException becomes an AssertionError on that thread.
        core.queueInputBuffer(ByteBuffer.wrap(new byte[] {1, 2, 3}));
        core.disconnect();
        Thread session = new Thread(() -> {
            try {
                core.handleConnection();
            } catch (CodedException e) {
                throw new AssertionError(e);
            }
        });
        session.start();
        try {
            session.join(2000);
            assertFalse(session.isAlive());
        } finally {
            // Lets a loop that never ends on its own feed the buffer and end.
            FullCore.full = false;
        }
    }

    /**
     * Lets lambdas that throw the checked CodedException be passed to assertCode.
     */
    interface Call {
        void run() throws CodedException;
    }

    /**
     * Passes only when the call throws CodedException with this code; a normal return fails the
     * test.
     */
    static void assertCode(int code, Call call) {
        try {
            call.run();
            fail("expected code " + code);
        } catch (CodedException e) {
            assertEquals(code, e.code);
        }
    }
}
