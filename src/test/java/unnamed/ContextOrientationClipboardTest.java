/*
 * Drives the VncServerImpl that a Robolectric-built VncServerService creates, reading what reaches
 * the native core from its shadow. FakeRcs plays the remote control connection: it records each
 * custom request and answers from a per-path map, so one test can make it report context
 * information or accept a framebuffer lock while another leaves it unable to. Context information
 * can come from the RCS, an activity monitor or the accessibility service, and the tests check
 * which one is used and that reports reach the request listeners and the core. Other tests cover
 * the orientation lock falling back to a window overlay, screen broadcasts, the orientation timer,
 * and clipboard text passing both ways. Most steps post work to the server's async thread and the
 * main looper, so idle() must run before any assertion.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteControl;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.lantarex.vncserver.android.implementation.ContextInformationAccessibilityService;
import com.lantarex.vncserver.android.implementation.ShadowVncCoreServer;
import com.renvetro.mmlink.service.VncServerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Through the VncServerImpl that VncServerService creates: context information from the
 * accessibility service and the screen state, the orientation lock, and the clipboard both ways.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RemoteControlTest.ShadowRemoteControl.class)
public class ContextOrientationClipboardTest {
    /**
     * Registered with the package manager in setUp and used as the activity in front throughout.
     */
    static final ComponentName MAP = new ComponentName("com.example.nav", "com.example.nav.MapActivity");

    /** An RCS answering each custom request with the bundle set for its path (none: null). */
    static class FakeRcs extends RemoteControl {
        /**
         * Keyed by request path; a path without an entry makes g return null, which the tests use
         * to make a feature unavailable.
         */
        final Map<String, Bundle> answers = new HashMap<>();
        /**
         * Kept in call order, so tests read the most recent request from the end.
         */
        final List<Pair<String, Bundle>> requests = new ArrayList<>();

        @Override
        public DeviceInfo j() {
            DeviceInfo info = new DeviceInfo();
            // A framebuffer taller than wide; the lock test relies on these sizes to predict the
            // rotation it asks for.
            info.fbWidth = 480;
            info.fbHeight = 800;
            return info;
        }

        @Override
        public i k(int pixelFormat, boolean shared) {
            return null;
        }

        @Override
        public void p() {
        }

        @Override
        public void q() {
        }

        @Override
        public Bundle g(String path, Bundle params) {
            // Records the request before answering, so it shows up even when no answer is set.
            requests.add(new Pair<>(path, params));
            return answers.get(path);
        }

        @Override
        public Bundle h(String path, Bundle params) {
            return null;
        }

        @Override
        public void injectKey(KeyEvent event) {
        }

        @Override
        public void injectPointer(MotionEvent event) {
        }
    }

    final FakeRcs rcs = new FakeRcs();
    /**
     * One entry per request listener call, holding the items reported; reportedFlags keeps only
     * the flags of the latest call.
     */
    final List<List<ComponentWatcher.ComponentSource>> reported = new ArrayList<>();
    int reportedFlags;
    final Context app = RuntimeEnvironment.getApplication();
    VncServerService service;
    VncServerImpl server;
    ShadowVncCoreServer core;

    @Before
    public void setUp() {
        // Runs before the service is built, so the map activity is already known to the package
        // manager when the service starts.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(MAP);
        service = Robolectric.buildService(VncServerService.class).create().get();
        server = service.server;
        // The core's shadow is where the tests read submitted context information, device status
        // and clipboard bytes.
        core = Shadow.extract(server.nativeServer);
    }

    @After
    public void tearDown() {
        // The accessibility service keeps its state statically, across tests.
        ContextInformationAccessibilityService.registrations.clear();
        // Without this reset, registrations and the enabled state left by one test would decide
        // which source the next test uses.
        ContextInformationAccessibilityService.setEnabled(false);
        // The static external RCS set by the clipboard test would otherwise remain for later
        // tests.
        RemoteControlTest.ShadowRemoteControl.external = null;
    }

    /** The RCS becomes available as a connection sets it up. */
    void connectRcs() throws Exception {
        // The field must be set before setupRemoteControl, which queries this RCS for the features
        // it supports.
        server.remoteControl = rcs;
        server.setupRemoteControl();
    }

    /** Records what the reporter tells its listeners, beside the service's own listener. */
    void submitReportedComponents() {
        // Added after the service's own listener, so both are called for each report.
        server.getContextInformationSource().addRequestListener(
                new ComponentWatcher.RequestListener() {
                    @Override
                    public void onRequest(List<ComponentWatcher.ComponentSource> items, int flags) {
                        reported.add(items);
                        reportedFlags = flags;
                    }
                });
    }

    /** The id the service's application list gives the map activity. */
    int mapAppId() {
        ActivityInfo map = new ActivityInfo();
        map.packageName = MAP.getPackageName();
        map.name = MAP.getClassName();
        // getOrAddId returns the id already assigned to this activity or assigns one, so the value
        // matches whatever the server gave the same activity.
        return service.appList.appRegistry.getOrAddId(new AppListExtension.AppEntry(map));
    }

    ContextInformationAccessibilityService connectAccessibilityService() {
        ContextInformationAccessibilityService service =
                Robolectric.setupService(ContextInformationAccessibilityService.class);
        // setupService only creates the service; the connection callback is called by reflection
        // so the service registers itself as running.
        ReflectionHelpers.callInstanceMethod(service, "onServiceConnected");
        return service;
    }

    void sendWindowStateChanged(ContextInformationAccessibilityService service, ComponentName name) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName(name.getPackageName());
        event.setClassName(name.getClassName());
        service.onAccessibilityEvent(event);
        // The event's handling is posted to other loopers, so nothing is visible until they are
        // idled.
        idle();
    }

    void idle() {
        // The async thread is drained first so that whatever it posts to the main looper is run by
        // the second idle in the same call.
        shadowOf(server.asyncThread.getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Adds an activity of the map's package that asks for the given orientation. */
    ComponentName addActivity(String name, int screenOrientation) {
        ActivityInfo info = new ActivityInfo();
        info.packageName = MAP.getPackageName();
        info.name = name;
        info.screenOrientation = screenOrientation;
        // addOrUpdateActivity stores the requested screenOrientation, which the orientation lock
        // reads for the activity in front.
        shadowOf(app.getPackageManager()).addOrUpdateActivity(info);
        return new ComponentName(info.packageName, info.name);
    }

    List<android.view.View> overlays() {
        // Every view added to the window manager; the orientation overlay is the only one these
        // tests expect, so the size tells whether the lock overlay is showing.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    int coreAppId() {
        List<Pair<Rect, int[]>> ci = core.contextInformation;
        // Reads the first value of the latest submission; with three submissions, index 2 is used.
        return ci.get(ci.size() - 1).second[0];
    }

    @Test
    public void accessibilityWindowStateEventReachesTheCoreAsContextInformation() throws Exception {
        server.protocolState = 12;
        submitReportedComponents();
        // The RCS has no answer for any path, so its context information request returns null.
        connectRcs();
        // Neither the RCS nor the activity monitor can report, so the accessibility service is
        // used; the RCS was asked first.
        assertEquals("com.lantarex.ciReporting", rcs.requests.get(rcs.requests.size() - 1).first);
        ContextInformationAccessibilityService service = connectAccessibilityService();

        sendWindowStateChanged(service, MAP);
        // A dialog's window is not an activity and changes nothing.
        sendWindowStateChanged(service, new ComponentName("com.example.nav", "android.app.Dialog"));

        assertEquals(MAP, reported.get(reported.size() - 1).get(0).getComponent());
        // Checks that the core received the app id the application list assigns, not only the
        // component.
        assertEquals(mapAppId(), coreAppId());
    }

    @Test
    public void rcsContextInformationIsUsedFirst() throws Exception {
        server.protocolState = 12;
        // Any non-null answer counts as the RCS being able to report, so an empty bundle is
        // enough.
        rcs.answers.put("com.lantarex.ciReporting", new Bundle());
        submitReportedComponents();
        connectRcs();
        // The accessibility service is not used while the RCS reports.
        sendWindowStateChanged(connectAccessibilityService(), MAP);
        // No report reaches the listener from the accessibility event because the RCS is the
        // active source.
        assertEquals(0, reported.size());

        Bundle item = new Bundle();
        item.putString("package", MAP.getPackageName());
        item.putString("class", MAP.getClassName());
        item.putParcelable("area", new Rect(0, 0, 480, 800));
        Bundle event = new Bundle();
        event.putParcelableArrayList("items", new ArrayList<>(Arrays.asList(item)));
        event.putBoolean("polled", true);
        event.putBoolean("estimated", true);
        // Passes the generation the server currently holds, so the callback matches the connection
        // set up by connectRcs.
        server.onCustomCallback(server.rcsGeneration.get(), "com.lantarex.ciReporting", event);

        assertEquals(MAP, reported.get(0).get(0).getComponent());
        assertEquals(5, reportedFlags);
        assertEquals(mapAppId(), coreAppId());
    }

    @Test
    public void observersHearTheAccessibilityServiceBecomeEnabled() throws Exception {
        // Startup changes settle before the listener is added, so the count starts at zero.
        connectRcs();
        idle();
        final int[] changes = new int[1];
        server.getContextInformationSource().addChangeListener(new ComponentWatcher.ChangeListener() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        });
        // The accessibility service is not running yet.
        assertEquals(0, changes[0]);

        connectAccessibilityService();
        idle();
        // Connecting the accessibility service raises exactly one change.
        assertEquals(1, changes[0]);
    }

    @Test
    public void activityMonitorTellsEachSessionTheUnchangedTopActivity() throws Exception {
        // The app may watch the tasks, so the activity monitor reports; the map stays in front.
        PackageInfo self = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        // The permission and its granted flag are written together, index for index, into the
        // app's own package info.
        self.requestedPermissions = new String[] {"android.permission.REAL_GET_TASKS"};
        self.requestedPermissionsFlags = new int[] {PackageInfo.REQUESTED_PERMISSION_GRANTED};
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = MAP;
        // The only running task has the map on top, so every poll by the activity monitor sees the
        // same activity.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
        // The activity monitor checks the permission as the service creates it.
        setUp();
        submitReportedComponents();

        // The second session sees the same top activity as the first, so a report there shows each
        // new session is told even without a change.
        for (int session = 0; session < 2; session++) {
            connectRcs();
            // Waits up to 200 passes of 10 ms, about two seconds of real time, idling the main
            // looper each pass, since the report does not arrive in a single idle.
            for (int i = 0; i < 200 && reported.isEmpty(); i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals("session " + session, MAP, reported.get(0).get(0).getComponent());
            // Clearing the list is what lets the wait loop above run again in the next session; a
            // leftover entry would end it at once.
            server.releaseRemoteControlStub();
            reported.clear();
        }
    }

    @Test
    public void screenBroadcastsReachTheReporterAndTheDeviceStatus() throws Exception {
        submitReportedComponents();
        connectRcs();
        sendWindowStateChanged(connectAccessibilityService(), MAP);

        // The power manager is made non-interactive before the broadcast, so the screen state the
        // receiver reads agrees with the broadcast.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();

        // With the screen off, the reported component becomes the keyguard component instead of
        // the map.
        assertEquals(ContextInfoReporter.keyguardComponent,
                reported.get(reported.size() - 1).get(0).getComponent());
        server.onDeviceStatusRequest(new DeviceStatus(0), new DeviceStatus(0xff));
        // Masking with 0xc keeps two bits of the status, and both must be set after the screen
        // went off.
        assertEquals(12, core.deviceStatus & 0xc);
    }

    @Test
    public void lockRequestGoesToTheRcsThenFallsBackToTheOverlay() throws Exception {
        Bundle ok = new Bundle();
        ok.putInt("err", 0);
        // An answer with err 0 makes the RCS accept the lock, so no overlay is needed for the
        // first request.
        rcs.answers.put("com.lantarex.lockFramebuffer", ok);
        connectRcs();

        server.getOrientationLock().requestLockState(0);
        // The params of the most recent request are the ones sent for the lock just requested.
        Bundle request = rcs.requests.get(rcs.requests.size() - 1).second;
        // 480x800 is portrait, so landscape is rotation 1.
        assertEquals(1, request.getInt("rotation"));

        // Without an answer g returns null, so the next lock request cannot go to the RCS and the
        // overlay is used.
        rcs.answers.remove("com.lantarex.lockFramebuffer");
        server.getOrientationLock().requestLockState(1);
        // Lets the reporting that the first lock started settle before the second lock takes over.
        idle();
        server.getOrientationLock().requestLockState(0);
        idle();
        List<android.view.View> views = overlays();
        // A single overlay, asking the window manager for landscape, is what requestLockState(0)
        // produces without the RCS.
        assertEquals(1, views.size());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).screenOrientation);

        // An exempt activity in front makes the overlay step aside.
        server.getOrientationLock().setExemptActivities(Arrays.asList(
                new OrientationPolicy.ExemptActivity(MAP.flattenToString(), null, null, null)));
        // The exemption only takes effect once an event puts the exempt activity in front.
        sendWindowStateChanged(connectAccessibilityService(), MAP);
        assertEquals(0, overlays().size());
    }

    @Test
    public void landscapeLockHoldsAgainstPortraitActivitiesAndLetsLandscapeOnesRotate() throws Exception {
        ComponentName portrait = addActivity("com.example.nav.PortraitActivity",
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ComponentName landscape = addActivity("com.example.nav.LandscapeActivity",
                ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        // The RCS cannot lock, so the overlay does.
        connectRcs();
        // The FakeRcs has no answer for the lock path, so this landscape lock is held by the
        // overlay.
        server.getOrientationLock().requestLockState(0);
        idle();
        ContextInformationAccessibilityService accessibility = connectAccessibilityService();

        sendWindowStateChanged(accessibility, portrait);
        // The portrait activity would rotate the screen, so the overlay stays to hold landscape.
        assertEquals(1, overlays().size());
        sendWindowStateChanged(accessibility, landscape);
        // The landscape activity already keeps the screen landscape, so the overlay is removed.
        assertEquals(0, overlays().size());
    }

    @Test
    public void orientationTimerSubmitsFullScreenContextInformation() {
        server.protocolState = 12;
        server.startOrientationTimer();
        // Two seconds of main looper time is enough for exactly one submission from the timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertEquals(1, core.contextInformation.size());
        // The fourth value of that single submission must equal 0xF000FFFF.
        assertEquals(0xF000FFFF, core.contextInformation.get(0).second[3]);
    }

    @Test
    public void clipboardChangesGoBothWaysInASessionWhoseCoreReportsRfb3() throws Exception {
        // A session over the accessory bearer, set up by the core as the native core does.
        BearersTest.addTouchScreen();
        server.setServerKey(new byte[] {1});
        // An RFB major version of 3 makes the server pick Latin1Converter as its codec, which the
        // assertion below checks.
        core.rfbMajorVersion = 3;
        // The external RCS is static, so tearDown clears it.
        RemoteControlTest.ShadowRemoteControl.external = new RemoteControlTest.FakeRcs();
        PipedOutputStream toServer = new PipedOutputStream();
        // The writing end of the input pipe is kept so that closing it at the end ends the
        // session's input.
        AccessoryBearer.setStreams(new PipedInputStream(toServer), new PipedOutputStream(new PipedInputStream()));
        server.requestConnection(new ConnectionRequest().setParameter(ConnectionParameters.TYPE, "AAP"));
        // Waits up to 1000 passes of 10 ms, about ten seconds, for the connection to create its
        // transport.
        for (int i = 0; i < 1000 && server.serviceBase == null; i++) {
            Thread.sleep(10);
        }
        server.nativeServer.getConnectionCount();
        assertTrue(server.messageCodec instanceof Latin1Converter);
        idle();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);

        // Each character of the copied text is in ISO-8859-1, so the core receives one byte per
        // character.
        clipboard.setPrimaryClip(ClipData.newPlainText("copied", "caf\u00e9"));
        idle();
        assertArrayEquals("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), core.clipboard);

        // Hands the core bytes as from the viewer; they are decoded with the same Latin-1 codec
        // before reaching the clipboard.
        server.nativeServer.setClipboardData("\u00e0 bient\u00f4t".getBytes(StandardCharsets.ISO_8859_1));
        idle();
        assertEquals("\u00e0 bient\u00f4t", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Writing the viewer's text raises a change that is not sent back.
        assertArrayEquals("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1), core.clipboard);
        // Closing the pipe ends the session's input so its reading does not outlive the test.
        toServer.close();
    }

    @Test
    public void viewerTextForAStoppedClipboardTransportIsDropped() {
        // The core thread may hand over the viewer's text as the session's transport stops.
        ServiceBase transport = ServiceBase.create(server, app);
        // Stopping first and setting text afterwards reproduces text arriving after the transport
        // has stopped.
        transport.stop();
        transport.setClipboardText("late");
        idle();
        // The clipboard stays empty because the stopped transport drops the text.
        assertFalse(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }
}
