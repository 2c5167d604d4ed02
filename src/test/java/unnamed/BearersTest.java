/*
 * Robolectric tests drive VncServerImpl.requestConnection for each bearer type (listen, connect,
 * USB tethering and accessory) and record the listener's callbacks as strings. A real loopback
 * socket or a pair of pipes plays the viewer. exchange checks bytes in both directions through the
 * core's shadow: the viewer's writes pile up in core.input, and bytes placed in core.output are
 * sent once the simulated clock moves on. Tests wait for a callback string with await, which
 * drains the main looper between polls, and then read protocol states and error codes from the
 * server. ServerAppTest reuses ShadowTethering and addTouchScreen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.input.InputManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;

import com.lantarex.vncserver.android.implementation.ShadowVncCoreServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The bearers through VncServerImpl.requestConnection as the service calls it, with the viewer
 * played by a real peer on loopback (or by pipes for the accessory) and the core's stand-in
 * recording what it was fed and sending what it is given.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BearersTest.ShadowTethering.class)
public class BearersTest {
    /**
     * Callback names with their codes or addresses, in arrival order; tests clear the list between
     * requests.
     */
    final List<String> events = new ArrayList<>();
    VncServerImpl server;
    ShadowVncCoreServer core;

    /** USB tethering played on the loopback interface. */
    @Implements(ConnectivityManager.class)
    public static class ShadowTethering extends ShadowConnectivityManager {
        /**
         * Static so a test can set it before a request; an empty array means no interface is
         * tethered, and tearDown restores that.
         */
        public static String[] tethered = {};

        @Implementation
        protected String[] getTetheredIfaces() {
            return tethered;
        }

        @Implementation
        protected String[] getTetherableUsbRegexs() {
            // lo is the only USB tethering pattern, so a tethered loopback counts as the USB
            // network.
            return new String[] {"lo"};
        }
    }

    /**
     * Only connecting, disconnected, error and listening are recorded; every other callback is
     * ignored.
     */
    class Listener implements SessionListener {
        public void onConnecting(RemoteSession s) { events.add("connecting"); }
        public void onDisconnected(RemoteSession s) { events.add("disconnected"); }
        public void onError(RemoteSession s, int code, Exception e) { events.add("error " + code); }
        public void onListening(RemoteSession s, String address) { events.add("listening " + address); }
        public void onCredentialsRequested(RemoteSession s, boolean a, boolean b) { }
        public void onKeyExchange(RemoteSession s, byte[] a, byte[] b) { }
        public void onCredentialsReceived(RemoteSession s, String a, String b) { }
        public void onConnected(RemoteSession s, String name) { }
        public void onRunning(RemoteSession s) { }
        public void onRemoteControlCheckResult(RemoteSession s, int code) { }
        public void onServerKeyGenerated(RemoteSession s, byte[] data) { }
    }

    @Before
    public void setUp() {
        addTouchScreen();
        server = new VncServerImpl(RuntimeEnvironment.getApplication(), new Listener(), null, null, null, null, null);
        // The core's shadow is taken from the server's native object, so tests can feed it and
        // read back what it received.
        core = Shadow.extract(server.nativeServer);
    }

    /** requestConnection serves only a device with a built-in touch screen. */
    public static void addTouchScreen() {
        InputDevice touchScreen = ShadowInputDevice.makeInputDeviceNamed("touch");
        ReflectionHelpers.setField(touchScreen, "mSources", InputDevice.SOURCE_TOUCHSCREEN);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(touchScreen);
    }

    @After
    public void tearDown() {
        ShadowTethering.tethered = new String[0];
        // After destroy the main looper is drained, so nothing left over from this test runs
        // during the next one.
        server.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A null address or port is left out of the request, as the USB and accessory cases need.
     */
    void request(String type, String address, String port) throws CodedException {
        ConnectionRequest request = new ConnectionRequest().setParameter(ConnectionParameters.TYPE, type);
        if (address != null) {
            request.setParameter(ConnectionParameters.ADDRESS, address);
        }
        if (port != null) {
            request.setParameter(ConnectionParameters.PORT, port);
        }
        server.requestConnection(request);
    }

    void await(String event) throws InterruptedException {
        // Polls for up to 10 s, draining the main looper each round so posted callbacks run; on
        // timeout the message lists the events recorded so far.
        for (int i = 0; i < 1000 && !events.contains(event); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(event + " not in " + events, events.contains(event));
    }

    int listeningPort() {
        // Reads the bound port from the listening socket, so a request for port 0 can learn which
        // port the system picked.
        return ((SocketConnection) server.activeConnection.bearerConnection).serverSocket.getLocalPort();
    }

    /** The viewer's bytes reach the core, and the core's bytes reach the viewer. */
    void exchange(InputStream fromServer, OutputStream toServer) throws Exception {
        toServer.write("hello".getBytes());
        toServer.flush();
        // The core reads on another thread, so its recorded input is polled until the viewer's
        // bytes arrive.
        for (int i = 0; i < 1000 && !core.input.toString().endsWith("hello"); i++) {
            Thread.sleep(10);
        }
        assertTrue(core.input.toString().endsWith("hello"));
        core.output = new ByteArrayInputStream("world".getBytes());
        // The core's 20 ms sleep runs out and its next step sends the output.
        ShadowSystemClock.advanceBy(Duration.ofMillis(20));
        byte[] received = new byte[5];
        // readFully blocks until all five bytes of "world" arrive, and throws if the stream ends
        // first.
        new DataInputStream(fromServer).readFully(received);
        assertEquals("world", new String(received));
    }

    @Test
    public void listenServesAViewerUntilItClosesThenListensAgain() throws Exception {
        // Port 0 lets the system choose; listeningPort then reads the chosen port back.
        request("L", "127.0.0.1", "0");
        int port = listeningPort();
        await("listening 127.0.0.1:" + port);
        assertEquals(3, server.getProtocolState());
        try (Socket viewer = new Socket("127.0.0.1", port)) {
            exchange(viewer.getInputStream(), viewer.getOutputStream());
        }
        // The end of the viewer's stream is reported as 20.
        await("error 20");
        // After the viewer closes, the state returns to 0, and a second request on the same port
        // listens again.
        assertEquals(0, server.getProtocolState());

        events.clear();
        request("L", "127.0.0.1", String.valueOf(port));
        await("listening 127.0.0.1:" + port);
        try (Socket viewer = new Socket("127.0.0.1", port)) {
            exchange(viewer.getInputStream(), viewer.getOutputStream());
            // resetConnection ends the session: the listener sees disconnected and the viewer
            // reads end of stream, -1.
            server.resetConnection();
            await("disconnected");
            assertEquals(-1, viewer.getInputStream().read());
        }
    }

    @Test
    public void resetWhileListeningEndsWithoutAnError() throws Exception {
        request("L", "127.0.0.1", "0");
        // A reset before any viewer connects reports disconnected and no error event.
        server.resetConnection();
        await("disconnected");
        assertFalse(events.toString(), events.toString().contains("error"));
    }

    @Test
    public void connectReachesAListeningViewerAndTimesTheRoundTrip() throws Exception {
        try (ServerSocket viewerSocket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The test's server socket plays a listening viewer; type C makes the server connect
            // out to it, in state 4.
            request("C", "127.0.0.1", String.valueOf(viewerSocket.getLocalPort()));
            await("connecting");
            assertEquals(4, server.getProtocolState());
            Connection connection = server.activeConnection;
            try (Socket viewer = viewerSocket.accept()) {
                exchange(viewer.getInputStream(), viewer.getOutputStream());
                // The viewer answers the core's output 50 ms later; 0.8 of the estimate is reported.
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                viewer.getOutputStream().write("again".getBytes());
                // rtt stays negative until measured; with 50 ms advanced on the simulated clock,
                // 0.8 × 50 gives the 40 asserted.
                for (int i = 0; i < 1000 && connection.rtt < 0; i++) {
                    Thread.sleep(10);
                }
                assertEquals(40, connection.rtt);
                server.resetConnection();
                await("disconnected");
            }
        }
    }

    @Test
    public void connectToAnUnreachableAddressEndsInError20() throws Exception {
        int port;
        // The socket is closed before the request, so nothing listens on that port and the connect
        // fails with 20.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        request("C", "127.0.0.1", String.valueOf(port));
        await("error 20");
        assertEquals(0, server.getProtocolState());
    }

    @Test
    public void connectRefusesAnEmptyOrBlankAddressWith60AndTriesNothing() throws Exception {
        // Both the empty and the whitespace-only address are refused with 60, and no connecting
        // callback is recorded.
        for (String address : new String[] {"", "  "}) {
            events.clear();
            request("C", address, null);
            await("error 60");
            assertFalse(events.contains("connecting"));
        }
    }

    @Test
    public void usbListensOnTheUsbTetheringNetworkOnly() throws Exception {
        // With no tethered interface the USB request fails with 20; once lo is tethered, the same
        // request listens on 127.0.0.1.
        ShadowTethering.tethered = new String[0];
        request("USB", null, "0");
        await("error 20");

        ShadowTethering.tethered = new String[] {"lo"};
        request("USB", null, "0");
        int port = listeningPort();
        await("listening 127.0.0.1:" + port);
        try (Socket viewer = new Socket("127.0.0.1", port)) {
            exchange(viewer.getInputStream(), viewer.getOutputStream());
            server.resetConnection();
            await("disconnected");
        }
    }

    @Test
    public void accessoryRunsTheSessionOverTheStreamsHandedOn() throws Exception {
        PipedOutputStream toServer = new PipedOutputStream();
        PipedInputStream fromServer = new PipedInputStream();
        // The streams are handed on before the request, and the test keeps the other ends of both
        // pipes to play the head unit.
        AccessoryBearer.setStreams(new PipedInputStream(toServer), new PipedOutputStream(fromServer));
        request("AAP", null, null);
        await("connecting");
        exchange(fromServer, toServer);
        // Closing the viewer's end gives the server end of stream, reported as error 20, as with
        // the socket bearer.
        toServer.close();
        await("error 20");
    }

    @Test
    public void setupWithoutARemoteControlAbortsTheSessionWith64() throws Exception {
        PipedOutputStream toServer = new PipedOutputStream();
        AccessoryBearer.setStreams(new PipedInputStream(toServer), new PipedOutputStream(new PipedInputStream()));
        request("AAP", null, null);
        // A single byte starts the core reading; the loop waits until that byte shows up in
        // core.input.
        toServer.write(1);
        for (int i = 0; i < 1000 && core.input.size() == 0; i++) {
            Thread.sleep(10);
        }
        // The core asks for the server's setup before it describes the framebuffer.
        server.nativeServer.getConnectionCount();
        // As the test name says, no remote control is set up for this session, so once the setup
        // is asked for, it ends with error 64.
        await("error 64");
    }
}
