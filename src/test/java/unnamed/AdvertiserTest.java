/*
 * Robolectric tests check that the running VNC service advertises its listening server on the
 * network through Advertiser. They also check that it holds a Wi-Fi multicast lock while
 * advertising and releases it when advertising ends. startServer registers a touch screen, picks a
 * free port, clears the advertiser shadow's records and starts the service. It then polls the main
 * looper until exactly one advertiser has been created. The tests read back the host, port and
 * service attributes the shadow recorded, use its bridge to report a peer or an error, and check
 * what the advertiser does once the service is destroyed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.input.InputManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.InputDevice;

import com.renvetro.mmlink.service.VncServerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;

import shadows.ShadowNetworkAdvertiser;

/**
 * The network advertiser as the service runs it; what reached the library is read from its
 * stand-in, the multicast lock from the Wi-Fi manager's shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertiserTest {
    private final WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
    private ServiceController<VncServerService> service;

    /** Starts the service on a free loopback port and waits until the server listens. */
    private ShadowNetworkAdvertiser startServer() throws Exception {
        // The server serves only a device with a built-in touch screen.
        InputDevice touchScreen = ShadowInputDevice.makeInputDeviceNamed("touch");
        // mSources is a private field, so it is set by reflection to mark the device as a touch
        // screen.
        ReflectionHelpers.setField(touchScreen, "mSources", InputDevice.SOURCE_TOUCHSCREEN);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(touchScreen);
        // Port 0 lets the system pick a free port; closing the socket leaves that port free for
        // the service to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            AppSettings.settings.getSections().get("server").put("port", String.valueOf(socket.getLocalPort()));
        }
        // The shadow keeps its records in static fields, so they are cleared before each start.
        ShadowNetworkAdvertiser.reset();
        service = Robolectric.buildService(VncServerService.class).create().startCommand(0, 1);
        // Up to 1000 rounds of 10 ms; if no advertiser appears in that time, the size check below
        // fails.
        for (int i = 0; i < 1000 && ShadowNetworkAdvertiser.created.isEmpty(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, ShadowNetworkAdvertiser.created.size());
        return ShadowNetworkAdvertiser.created.get(0);
    }

    @Test
    public void advertisesTheListeningServerWhileItRuns() throws Exception {
        ShadowNetworkAdvertiser library = startServer();
        assertTrue(library.started);
        assertEquals(1, shadowOf(wifi).getActiveLockCount());
        // The advertised endpoint is the loopback address with the configured server port.
        assertEquals("127.0.0.1:" + AppSettings.getServerPort(), library.host + ":" + library.port);
        // Services are keyed by device model, and the array's slots are checked by position: the
        // RFB service type at 0, the model at 4, a uuid-prefixed id at 5 and the host at 6.
        String[] service = library.services.get(Build.MODEL);
        assertEquals("_rfb._tcp", service[0]);
        assertEquals(Build.MODEL, service[4]);
        assertTrue(service[5].startsWith("uuid:"));
        assertEquals("127.0.0.1", service[6]);
        assertEquals("Android", library.advertised[3]);

        // The bridge reports a discovered peer, which the service logs under its tag.
        library.bridge.sendAddress("127.0.0.1", 5901);
        assertTrue(ShadowLog.getLogsForTag(VncServerService.TAG).stream().anyMatch(l -> l.msg.equals("Peer added: 127.0.0.1:5901")));

        // Destroying the service stops and destroys the advertiser, and the lock count drops to 0.
        this.service.destroy();
        assertFalse(library.started);
        assertTrue(library.destroyed);
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
    }

    @Test
    public void closedAdvertiserRefusesFurtherCallsWithCode13() throws Exception {
        ShadowNetworkAdvertiser library = startServer();
        library.bridge.reportError(3);          // an error ends advertising and releases the lock
        assertEquals(0, shadowOf(wifi).getActiveLockCount());
        // The advertiser is kept beyond the service's destroy so it can be called once closed.
        Advertiser advertiser = service.get().advertiser;
        service.destroy();                      // so the stop releases nothing more

        try {
            advertiser.setAttribute("name", "value");
            fail();
        } catch (ErrorCodeException e) {
            // After closing, setAttribute throws ErrorCodeException with code 13.
            assertEquals(13, e.errorCode);
        }
        // stop and removeService on the closed advertiser return without throwing, unlike
        // setAttribute.
        advertiser.stop();
        advertiser.removeService(Build.MODEL);
    }
}
