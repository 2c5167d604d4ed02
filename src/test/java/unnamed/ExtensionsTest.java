/*
 * Exercises the application list and Bluetooth audio extensions that VncServerService registers.
 * Viewer messages go in through the native server's setOptionBytes and setOption, and every reply
 * the server queues for the viewer is appended to the shadow core's extensionMessages, which
 * deliver slices to get just the replies one message caused. Helpers build the binary messages as
 * big-endian fields, and each test idles the main looper, sometimes by seconds, so posted and
 * delayed work runs before the replies are read. The Bluetooth tests set up shadow headset and
 * A2DP proxies and a shadow device, then drive pairing and connection through the system
 * broadcasts the extension listens to.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.lantarex.vncserver.android.implementation.ShadowVncCoreServer;
import com.renvetro.mmlink.activity.LauncherActivity;
import com.renvetro.mmlink.service.VncServerService;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

/**
 * The extensions as the service registers them: viewer messages arrive through the core's
 * extension callbacks, replies are read from what the server queued to the core's stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ExtensionsTest {
    private static final String APPS = "com.lantarex.applicationlist";
    private static final String AUDIO = "com.lantarex.bluetooth.audio";
    /**
     * The remote device all Bluetooth tests use; its text form is also sent and expected in the
     * messages.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private VncServerImpl server;
    /**
     * The same list object the shadow core appends to, so replies queued later appear here without
     * reading it again.
     */
    private List<byte[]> sent;
    private BluetoothHeadset headset;
    private BluetoothA2dp a2dp;

    @Before
    public void startService() {
        server = Robolectric.buildService(VncServerService.class).create().get().server;
        sent = ((ShadowVncCoreServer) Shadow.extract(server.nativeServer)).extensionMessages;
        // A viewer session is running.
        server.protocolState = 12;
    }

    private void enable(String name, boolean enabled) {
        server.nativeServer.setOption(name, enabled);
        // Enabling is handled on the main looper, so the extension's registrations exist only
        // after idling.
        ShadowLooper.idleMainLooper();
    }

    /** Hands a viewer message on as the native core does; returns the replies it caused. */
    private List<byte[]> deliver(String name, byte[] message) {
        int before = sent.size();
        server.nativeServer.setOptionBytes(name, message);
        ShadowLooper.idleMainLooper();
        // A List.subList view over the shared list; it must be read before further messages are
        // queued to sent.
        return sent.subList(before, sent.size());
    }

    private byte[] only(List<byte[]> replies) {
        assertEquals(1, replies.size());
        return replies.get(0);
    }

    private static byte[] request(int type, int id) {
        // Six big-endian bytes: a two-byte type then a four-byte id, so request(3, 99) is 00 03 00
        // 00 00 63.
        return ByteBuffer.allocate(6).putShort((short) type).putInt(id).array();
    }

    private static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof Integer) {
                // Only the low eight bits of an Integer are written, so an id written this way
                // must be below 256.
                out.write((Integer) part);
            } else {
                // Strings use the platform default charset; the strings used here are plain ASCII,
                // one byte per character.
                out.writeBytes(part instanceof String ? ((String) part).getBytes() : (byte[]) part);
            }
        }
        return out.toByteArray();
    }

    private void enableAppList() {
        enable(APPS, true);
        // Every app list test starts with this eight-byte exchange, which must yield exactly one
        // reply.
        assertArrayEquals(bytes(0, 0, 0, 0, 0, 0, 0, 1), only(deliver(APPS, bytes(0, 0, 0, 1, 0, 0, 0, 0))));
    }

    @Test
    public void appListAnswersTheViewersRequests() {
        PackageInfo maps = new PackageInfo();
        maps.packageName = "org.example.maps";
        maps.versionName = "3.14";
        maps.applicationInfo = new ApplicationInfo();
        maps.applicationInfo.packageName = maps.packageName;
        shadowOf(app.getPackageManager()).installPackage(maps);
        ComponentName main = new ComponentName(maps.packageName, "org.example.maps.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        enableAppList();

        // Only the first entry's id is taken, after the first int is checked and the second is
        // skipped.
        ByteBuffer list = ByteBuffer.wrap(only(deliver(APPS, bytes(0, 1))));
        assertEquals(0x00020002, list.getInt());
        list.getInt();
        int id = list.getInt();

        ByteBuffer details = ByteBuffer.wrap(only(deliver(APPS, request(3, id))));
        assertEquals(4, details.getShort());
        assertEquals(id, details.getInt());
        assertEquals(0, details.getInt());
        assertEquals(0, details.getInt());
        // The version name 3.14 comes back as the two ints 3 and 14.
        assertEquals(3, details.getInt());
        assertEquals(14, details.getInt());
        // Skips a length-prefixed field: one length byte followed by that many bytes.
        details.position(details.position() + 1 + details.get());
        byte[] rest = new byte[details.remaining()];
        details.get(rest);
        // The rest is the package name's length, 16, the 16 bytes of org.example.maps, and two
        // zero bytes.
        assertArrayEquals(bytes(16, maps.packageName, 0, 0), rest);

        List<byte[]> icon = deliver(APPS, request(5, id));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        for (int i = 0; i < icon.size(); i++) {
            byte[] piece = icon.get(i);
            boolean last = i == icon.size() - 1;
            // Each chunk starts with a 17-byte header: two type bytes, the four-byte id, the
            // length 9, the nine bytes of image/png, and a marker that is 3 on the last chunk and
            // 2 on the others.
            assertArrayEquals(bytes(0, 6, ByteBuffer.allocate(4).putInt(id).array(), 9, "image/png", last ? 3 : 2),
                    Arrays.copyOf(piece, 17));
            // Every chunk but the last is a full 4096 bytes, which leaves 4079 bytes of image
            // each.
            assertTrue(last || piece.length == 4096);
            png.write(piece, 17, piece.length - 17);
        }
        assertTrue(icon.size() > 1);
        // Joining the chunks' bodies in order must give data that starts with the PNG signature.
        assertArrayEquals(bytes(0x89, "PNG"), Arrays.copyOf(png.toByteArray(), 4));

        assertArrayEquals(bytes(0, 10, 0, 0, 0, id, 2), only(deliver(APPS, request(9, id))));
        assertArrayEquals(bytes(0, 12, 0, 0, 0, id, 3), only(deliver(APPS, request(11, id))));
        // An id no app has, 99, gets a type 13 reply carrying 3 and the id instead of details.
        assertArrayEquals(bytes(0, 13, 0, 3, 0, 0, 0, 99), only(deliver(APPS, request(3, 99))));
    }

    @Test
    public void appListLaunchesAppsAndAnnouncesPackageChanges() {
        enableAppList();
        byte[] list = only(deliver(APPS, bytes(0, 1)));
        // With no app installed by this test the list has one entry, with id 1.
        assertArrayEquals(bytes(0, 2, 0, 1, 0, 0, 0, 1), list);

        // Launching gives no immediate reply; the app is started through LauncherActivity.
        assertTrue(deliver(APPS, request(7, 1)).isEmpty());
        assertEquals(LauncherActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The type 8 reply for id 1 comes only after a second of looper time.
        assertArrayEquals(bytes(0, 8, 0, 0, 0, 1, 0), sent.get(sent.size() - 1));

        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps")));
        ShadowLooper.idleMainLooper();
        // An installed package is announced to the viewer with the bare two-byte type 14.
        assertArrayEquals(bytes(0, 14), sent.get(sent.size() - 1));
    }

    @Test
    public void serviceRegistersBothExtensionsAndEachSeesEnableAndDisable() {
        // Both extensions are present from service creation, before either is enabled.
        assertEquals(Set.of(APPS, AUDIO), server.extensions.keySet());
        Intent packageAdded = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.maps"));
        enableAudio();
        enable(APPS, true);
        // Enabling audio opens a headset profile proxy, and enabling the app list registers a
        // package receiver; disabling both must undo each.
        assertTrue(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertTrue(shadowOf(app).hasReceiverForIntent(packageAdded));

        enable(AUDIO, false);
        enable(APPS, false);
        assertFalse(shadowOf(adapter).hasActiveProfileProxy(BluetoothProfile.HEADSET));
        assertFalse(shadowOf(app).hasReceiverForIntent(packageAdded));
    }

    private BluetoothDevice enableAudio() {
        headset = Shadow.newInstanceOf(BluetoothHeadset.class);
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        // The adapter shadow hands out these proxies, so the tests can set and read connections on
        // them.
        shadowOf(adapter).setProfileProxy(BluetoothProfile.HEADSET, headset);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        enable(AUDIO, true);
        return adapter.getRemoteDevice(ADDRESS);
    }

    /** Version 1.1, the type, then the payload. */
    private List<byte[]> audio(int type, byte[] payload) {
        return deliver(AUDIO, bytes(header(type), payload));
    }

    private static byte[] header(int type) {
        // Ten bytes: version 1 and 1, the four-byte type, then four zero bytes left by allocate;
        // header(2) is 01 01 00 00 00 02 00 00 00 00.
        return ByteBuffer.allocate(10).put((byte) 1).put((byte) 1).putInt(type).array();
    }

    private static byte[] connect(int flags, String pin) {
        // The address text, the four-byte flags, then the PIN text with no separator.
        return bytes(ADDRESS, ByteBuffer.allocate(4).putInt(flags).array(), pin);
    }

    private byte[] lastSent() {
        return sent.get(sent.size() - 1);
    }

    @Test
    public void bluetoothConnectPairsWithThePinThenConnectsTheProfiles() {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = enableAudio();
        // Bonding can start, and A2DP already counts as connected, so only the headset is left to
        // connect.
        shadowOf(device).setCreatedBond(true);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        // A connect request is answered later, once the device is bonded and the profiles
        // connected.
        assertTrue(audio(2, connect(6, "1234")).isEmpty());

        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_PAIRING_VARIANT, BluetoothDevice.PAIRING_VARIANT_PIN));
        ShadowLooper.idleMainLooper();
        // The pairing request is answered with the PIN that came in the connect message.
        assertEquals("1234", new String(shadowOf(device).getPin()));
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // Seven seconds of looper time lets the delayed connection step run before checking the
        // reply.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);

        assertEquals(List.of(device), headset.getConnectedDevices());
        // The reply carries the type 2 header, four zero bytes, the flags 6 and the address.
        assertArrayEquals(bytes(header(2), 0, 0, 0, 0, 6, ADDRESS), lastSent());
    }

    @Test
    public void bluetoothAnswersCheckDisconnectAckAndOtherTypes() {
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = enableAudio();
        shadowOf(adapter).setBondedDevices(Set.of(device));
        shadowOf(headset).addConnectedDevice(device);

        assertArrayEquals(bytes(header(1), 0, 1, 10, 255, 255, 255, 255, 0, 0, 0, 0, 2, ADDRESS),
                only(audio(1, ADDRESS.getBytes())));
        // Type 3 drops the headset connection and answers with a zero byte and the address.
        assertArrayEquals(bytes(header(3), 0, ADDRESS), only(audio(3, ADDRESS.getBytes())));
        assertTrue(headset.getConnectedDevices().isEmpty());
        assertArrayEquals(bytes(header(4), 0, 0, 0, 6), only(audio(4, new byte[0])));
        // An unknown type is answered with only its header.
        assertArrayEquals(header(0x80), only(audio(0x80, new byte[0])));
    }

    @Test
    public void bluetoothConnectAfterEnablingTheAdapterReportsProfilesAlreadyConnected() {
        shadowOf(adapter).setEnabled(false);
        BluetoothDevice device = enableAudio();
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(headset).addConnectedDevice(device);
        shadowOf(a2dp).addDevice(device, BluetoothProfile.STATE_CONNECTED);
        assertTrue(audio(2, connect(6, "1234")).isEmpty());
        // The connect request turned the disabled adapter on.
        assertTrue(adapter.isEnabled());

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        ShadowLooper.idleMainLooper();
        // Once the adapter reports STATE_ON, the reply comes at once because both profiles are
        // already connected.
        assertArrayEquals(bytes(header(2), 0, 0, 0, 0, 6, ADDRESS), lastSent());
    }

    @Test
    public void bluetoothReEnableDropsThePendingCheck() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(enableAudio()).setBondState(BluetoothDevice.BOND_BONDED);
        assertTrue(audio(2, connect(2, "")).isEmpty());

        enable(AUDIO, false);
        // Turning the extension off and on again must cancel the check the connect request
        // scheduled.
        enable(AUDIO, true);
        int before = sent.size();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        // No reply is queued even after the seven seconds in which the check would have run.
        assertEquals(before, sent.size());
    }
}
