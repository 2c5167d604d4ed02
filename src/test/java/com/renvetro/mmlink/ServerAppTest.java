/*
 * Robolectric tests run the VNC server service the way the app starts it: on boot, from the main
 * screen or from a USB accessory. A real loopback socket plays the viewer and the native core runs
 * under its shadow. The start helpers write a free port into the server settings, register a touch
 * screen and build the service with startCommand. They then poll the main looper until
 * pendingRequest clears, which is when the server key exists and the server listens. startScreen
 * binds a VNCMobileServer activity to that running service. The dialog tests find their fragments
 * in the screen's manager by class name and press their AlertDialog buttons. After each test the
 * shared controller is destroyed and the tethering shadow's static interface list is reset.
 */
package com.renvetro.mmlink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.renvetro.mmlink.activity.TutorialLandingActivity;
import com.renvetro.mmlink.activity.UsbAccessoryProxy;
import com.renvetro.mmlink.activity.VNCMobileServer;
import com.lantarex.vncserver.android.implementation.ShadowVncCoreServer;
import com.lantarex.vncserver.android.implementation.VncCoreServer;
import com.renvetro.mmlink.service.VncServerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import unnamed.AccessibilityDialog;
import unnamed.AccessoryBearer;
import unnamed.AppSettings;
import unnamed.AuthDialogFragment;
import unnamed.BearersTest;
import unnamed.ClientDisplayConfiguration;
import unnamed.ClientEventConfiguration;
import unnamed.Connection;
import unnamed.ConnectDialogFragment;
import unnamed.ServerEventConfiguration;
import unnamed.SocketConnection;
import unnamed.TetheringDialogFragment;
import unnamed.TrustViewerDialogFragment;

/**
 * The tethering shadow from BearersTest stands in for ConnectivityManager, so
 * usbTetheringChoiceMovesServerToUsbNetwork can present loopback as a USB-tethered interface.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BearersTest.ShadowTethering.class)
public class ServerAppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last service built by startCommand; stopService destroys it unless a test has already
     * done so and set the field to null.
     */
    private ServiceController<VncServerService> controller;

    @After
    public void stopService() {
        // tethered is static, so a value set by one test would otherwise carry into the next.
        BearersTest.ShadowTethering.tethered = new String[0];
        if (controller != null) {
            controller.destroy();
        }
    }

    /**
     * The main looper is paused under Robolectric, so work posted to it runs only when it is
     * drained here.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Binding port 0 makes the system pick a free port; the socket is closed on return, so the
     * server can bind that port itself.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the service as the main screen or the boot receiver does, listening on a free port. */
    private VncServerService startService() throws IOException {
        return startService(new Intent(VncServerService.ACTION_RUN));
    }

    private VncServerService startService(Intent intent) throws IOException {
        return startService(intent, freePort());
    }

    /**
     * If the key never arrives, await simply gives up after its limit and the service is returned
     * anyway, so the caller's own assertions are what fail.
     */
    private VncServerService startService(Intent intent, int port) {
        startCommand(intent, port);
        // The server listens once its key is generated.
        await(() -> controller.get().pendingRequest == null);
        return controller.get();
    }

    private void startCommand(Intent intent, int port) {
        // The port goes straight into the shared settings section; AppSettings.getServerPort later
        // returns this same value, which the tests match against the state text.
        AppSettings.settings.getSections().get("server").put("port", String.valueOf(port));
        // The server serves only a device with a built-in touch screen, so one is registered
        // before the service starts.
        BearersTest.addTouchScreen();
        // startCommand(0, 1) delivers the intent with no flags and start id 1, straight after
        // create.
        controller = Robolectric.buildService(VncServerService.class, intent).create().startCommand(0, 1);
    }

    /** Lets the main thread run until the condition holds, for 10 s at most. */
    private static void await(BooleanSupplier condition) {
        // 1000 rounds of 10 ms make up the 10 s limit. Each round parks the test thread and then
        // drains the main looper, so work posted from server threads can run and change the
        // condition. On timeout it returns quietly and the caller's assertions report the failure.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);
            idle();
        }
    }

    /** The main screen bound to a running service. */
    private VNCMobileServer startScreen() throws IOException {
        VncServerService service = startService();
        // Registers the running service's binder for its component, so the activity's bindService
        // connects to this instance instead of creating another.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, VncServerService.class), service.onBind(null));
        VNCMobileServer screen = Robolectric.setupActivity(VNCMobileServer.class);
        // Draining the looper delivers the bind callback, so the screen has its service before the
        // test reads it.
        idle();
        return screen;
    }

    private static <T extends DialogFragment> T dialog(VNCMobileServer screen, Class<T> type) {
        // Dialogs are shown with their class name as tag; when none is shown, cast returns null
        // and the caller fails on first use.
        return type.cast(screen.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private static ShadowVncCoreServer core(VNCMobileServer screen) {
        // Reaches the shadow of the native server behind the screen's service, to read what the
        // core was told.
        return Shadow.extract(screen.service.server.nativeServer);
    }

    private static void click(DialogFragment dialog, int button) {
        ((AlertDialog) dialog.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void bootStartsServiceWhenEnabled() {
        // Turns on start_on_boot in the shared settings; bootStartsNothingWithShippedSettings
        // shows that without this, a boot starts nothing.
        AppSettings.settings.getSections().get("app").put("start_on_boot", "true");
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        // The boot receiver only issues a start intent, so the test checks its component and
        // action rather than a running service.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(VncServerService.class.getName(), started.getComponent().getClassName());
        assertEquals(VncServerService.ACTION_RUN, started.getAction());
    }

    @Test
    public void bootStartsNothingWithShippedSettings() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serviceListensOnLoopbackInForeground() throws IOException {
        VncServerService service = startService();
        String port = AppSettings.getServerPort();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // The same protocol state 3 that serverServesOneViewerAfterAnotherEachSessionStartingClean
        // waits for after each session.
        assertEquals(3, service.server.getProtocolState());
        // The state text is passed as the failure message, so a mismatch shows what the text
        // actually said.
        assertTrue(service.state, service.state.contains(port));
        try (Socket viewer = new Socket("127.0.0.1", Integer.parseInt(port))) {
            assertTrue(viewer.isConnected());
        }

        // Destroying the service stops the server. The field is cleared so stopService does not
        // destroy the service a second time.
        controller.destroy();
        controller = null;
        idle();
        assertNull(service.server.activeConnection);
        assertTrue(((ShadowVncCoreServer) Shadow.extract(service.server.nativeServer)).stopped);
    }

    @Test
    public void serverServesOneViewerAfterAnotherEachSessionStartingClean() throws IOException {
        VncServerService service = startService();
        VncCoreServer core = service.server.nativeServer;
        ShadowVncCoreServer shadow = Shadow.extract(core);
        shadow.minorVersion = 3;    // MirrorLink 1.3: one event mapping a session
        int port = Integer.parseInt(AppSettings.getServerPort());
        // Two sessions run in turn on the same port, checking that neither the event mapping nor a
        // pending question from the first carries into the second.
        for (int session = 1; session <= 2; session++) {
            // The connection is captured before the viewer connects, so the wait after the session
            // can tell when the server has replaced it.
            Connection connection = service.server.activeConnection;
            try (Socket viewer = new Socket("127.0.0.1", port)) {
                // The viewer is accepted on a server thread, and the connection's socket field is
                // set only once that happens.
                await(() -> ((SocketConnection) connection.bearerConnection).socket != null);
                core.applyEventMapping(new ClientDisplayConfiguration(800, 480, 0, 0, 0),
                        new ServerEventConfiguration("xx", "XX", "xx", "XX", 0, 0, 0, 0, 0));
                idle();
                // Clearing the recorded mapping means the non-null check after sendMlRequest
                // proves a mapping was recorded in answer to this session's request; in session 2
                // this shows the one-per-session limit was reset.
                shadow.eventMapping = null;
                core.sendMlRequest(new ClientEventConfiguration(0x1, 0x800, 0, 0x8, 1));
                idle();
                assertNotNull("session " + session, shadow.eventMapping);
                // Credentials from the core make the service ask the auth question; questionDialog
                // holds the class of the dialog to be shown.
                core.setAuthKeys("viewer".getBytes(), "secret".getBytes());
                idle();
                assertEquals(AuthDialogFragment.class, service.questionDialog);
            }
            // The viewer left: the question goes with its session and the server listens again.
            await(() -> service.server.activeConnection != connection && service.server.getProtocolState() == 3);
            assertNull(service.questionDialog);
            assertTrue(service.state, service.state.contains(String.valueOf(port)));
        }
    }

    @Test
    public void aListenThatFailsIsNotRetried() throws IOException {
        // Holds a loopback port open for the whole test, so the service's listen on that same port
        // fails.
        try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            VncServerService service = startService(new Intent(VncServerService.ACTION_RUN), taken.getLocalPort());

            // After the failure the service shows the error text with code 20, protocol state 0
            // and no active connection, so no second listen was started.
            assertEquals(service.getString(R.string.state_error, 20), service.state);
            assertEquals(0, service.server.getProtocolState());
            assertNull(service.server.activeConnection);
        }
    }

    @Test
    public void attachedAccessoryIsHandedToServiceForAapBearer() throws IOException {
        // UsbAccessory has no public constructor, so one is built by reflection from six strings,
        // two of them null.
        UsbAccessory accessory = ReflectionHelpers.callConstructor(UsbAccessory.class,
                ReflectionHelpers.ClassParameter.from(String.class, "maker"),
                ReflectionHelpers.ClassParameter.from(String.class, "head unit"),
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "1"),
                ReflectionHelpers.ClassParameter.from(String.class, null),
                ReflectionHelpers.ClassParameter.from(String.class, "1"));
        // The proxy receives the attached-accessory intent and passes it on to the service with
        // the accessory action; that forwarded intent starts the service below.
        Robolectric.buildActivity(UsbAccessoryProxy.class, new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)
                .putExtra(UsbManager.EXTRA_ACCESSORY, accessory)).setup();
        Intent toService = shadowOf(app).getNextStartedService();
        assertEquals(VncServerService.ACTION_ACCESSORY, toService.getAction());

        // The service is started with the forwarded intent before the accessory streams exist.
        startCommand(toService, freePort());
        // The head unit's link, played by pipes from here on: the request waits for the server key.
        PipedOutputStream headUnit = new PipedOutputStream();
        // The server gets the read end of the head unit's pipe and a write end whose reading side
        // is never read.
        AccessoryBearer.setStreams(new PipedInputStream(headUnit), new PipedOutputStream(new PipedInputStream()));
        await(() -> controller.get().pendingRequest == null);
        // The controller is read again because startCommand replaced it with a new one.
        VncServerService service = controller.get();

        // The accessory's session waited for the server key, and a key exchange reaches the prompt.
        assertEquals(service.getString(R.string.state_connecting), service.state);
        assertNotNull(service.server.serverKey);
        ShadowVncCoreServer core = Shadow.extract(service.server.nativeServer);
        // The key reaches the core on another thread, so the test waits until the core's shadow
        // holds it before delivering the key exchange.
        await(() -> core.serverKey != null);
        // Playing the viewer's key exchange; the trust question comes up once the looper runs.
        service.server.nativeServer.setCredentialBundle(new byte[] {1}, new byte[] {(byte) 0xAB});
        idle();
        assertEquals(TrustViewerDialogFragment.class, service.questionDialog);
        // Closes the head unit's side of the link before the service is torn down.
        headUnit.close();
    }

    @Test
    public void mainScreenShowsStateAndLinks() throws IOException {
        VNCMobileServer screen = startScreen();

        TextView state = screen.findViewById(R.id.server_state);
        // The label shows the service's state text word for word.
        assertEquals(screen.service.state, state.getText().toString());
        assertTrue(state.getText().toString().contains(AppSettings.getServerPort()));
        // The screen itself also starts the service with the run action, besides binding to it.
        assertEquals(VncServerService.ACTION_RUN, shadowOf(app).getNextStartedService().getAction());
        // Once the main screen runs, the accessory entry is enabled, the opposite of what a first
        // start leaves.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(app, UsbAccessoryProxy.class)));

        screen.findViewById(R.id.tutorials_btn).performClick();
        assertEquals(TutorialLandingActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void accessibilityDialogOpensSettingsWhileServiceIsOff() throws IOException {
        VNCMobileServer screen = startScreen();
        // The dialog is already up when the screen opens, and a wake lock is held while it shows.
        AccessibilityDialog dialog = dialog(screen, AccessibilityDialog.class);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // The positive button opens accessibility settings and releases the wake lock.
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void authDialogAnswerReachesServer() throws IOException {
        VNCMobileServer screen = startScreen();
        // Calls the server's credential callback directly, as the core would when credentials
        // arrive.
        screen.service.server.onCredentialsReceived("viewer".getBytes(), "secret".getBytes());
        idle();

        AuthDialogFragment dialog = dialog(screen, AuthDialogFragment.class);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("viewer"));
        click(dialog, DialogInterface.BUTTON_POSITIVE);

        // authAccepted is a Boolean, so null would mean the core was never answered; TRUE shows
        // the positive answer reached it. The server then moves to state 6 and clears the
        // question.
        assertEquals(Boolean.TRUE, core(screen).authAccepted);
        assertEquals(6, screen.service.server.getProtocolState());
        assertNull(screen.service.questionDialog);
    }

    @Test
    public void trustDialogAnswerReachesServer() throws IOException {
        VNCMobileServer screen = startScreen();
        screen.service.server.onCredentialsReceived("viewer".getBytes(), "secret".getBytes());
        idle();
        // The auth question is answered first, so the trust question is the one shown next.
        click(dialog(screen, AuthDialogFragment.class), DialogInterface.BUTTON_POSITIVE);
        core(screen).serverKey = new byte[] {2};
        screen.service.server.onKeyExchange(new byte[] {1}, new byte[] {(byte) 0xAB});
        idle();

        TrustViewerDialogFragment dialog = dialog(screen, TrustViewerDialogFragment.class);
        TextView message = dialog.getDialog().findViewById(android.R.id.message);
        // The viewer's key appears in hex in the message, so the byte 0xAB shows up as "AB".
        assertTrue(message.getText().toString().contains("AB"));
        click(dialog, DialogInterface.BUTTON_NEGATIVE);

        // The negative button is a refusal; FALSE rather than null shows the answer reached the
        // core.
        assertEquals(Boolean.FALSE, core(screen).remoteKeyAccepted);
        assertNull(screen.service.questionDialog);
    }

    @Test
    public void connectDialogConnectsToTypedAddress() throws Exception {
        VNCMobileServer screen = startScreen();
        // The test's socket plays a listening viewer; the 5 s timeout makes accept fail instead of
        // hanging if the server never connects.
        try (ServerSocket viewer = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            viewer.setSoTimeout(5000);
            screen.findViewById(R.id.connect_btn).performClick();
            idle();
            ConnectDialogFragment dialog = dialog(screen, ConnectDialogFragment.class);
            EditText address = dialog.getDialog().findViewById(R.id.connect_dialog_address);
            // The address is typed in host:port form.
            address.setText("127.0.0.1:" + viewer.getLocalPort());
            click(dialog, DialogInterface.BUTTON_POSITIVE);

            // accept returns only if the server opened a connection to the typed address.
            try (Socket connected = viewer.accept()) {
                assertTrue(connected.isConnected());
            }
        }
    }

    @Test
    public void usbTetheringChoiceMovesServerToUsbNetwork() throws IOException {
        // USB tethering played on the loopback interface.
        BearersTest.ShadowTethering.tethered = new String[] {"lo"};
        VNCMobileServer screen = startScreen();
        // The tether-state broadcast is sent by its action string because that constant is not in
        // the public SDK; it leads the service to ask the tethering question.
        app.sendBroadcast(new Intent("android.net.conn.TETHER_STATE_CHANGED"));
        idle();

        // Accepting the tethering question moves the server to the USB interface, here loopback,
        // so it listens again in state 3 and its state text names 127.0.0.1.
        click(dialog(screen, TetheringDialogFragment.class), DialogInterface.BUTTON_POSITIVE);

        assertEquals(3, screen.service.server.getProtocolState());
        assertTrue(screen.service.state, screen.service.state.contains("127.0.0.1"));
    }
}
