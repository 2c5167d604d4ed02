package shadows;

import com.lantarex.advertiser.AdvertiserBridge;
import com.lantarex.advertiser.NetworkAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the network advertiser native library (the library can't be had): announces
 * nothing, keeps what it is given and gives it back. Every call succeeds.
 */
@Implements(NetworkAdvertiser.class)
public class ShadowNetworkAdvertiser {
    /** Every advertiser created since the last reset, oldest first. */
    public static final List<ShadowNetworkAdvertiser> created = new ArrayList<>();
    /**
     * One counter serves both advertiser and entry handles, and reset() does not rewind it, so
     * handles keep rising across tests.
     */
    private static long nextHandle = 1;

    public AdvertiserBridge bridge;
    public boolean started;
    public boolean destroyed;
    public String host;
    public int port;
    /** The advertise() arguments: name, type, domain, platform, platform version. */
    public String[] advertised;
    public final Map<String, String> properties = new HashMap<>();
    public final Map<String, String> attributes = new HashMap<>();
    /** Registered services by name: type, domain, name, description, device, uuid, host. */
    public final Map<String, String[]> services = new HashMap<>();
    /** Entries by handle: name, class, type, option, data. */
    public final Map<Long, Object[]> entries = new HashMap<>();
    public final Map<String, long[]> recordSets = new HashMap<>();

    @Resetter
    public static void reset() {
        created.clear();
    }

    @Implementation
    protected long a(AdvertiserBridge bridge) {
        this.bridge = bridge;
        created.add(this);
        return nextHandle++;
    }

    @Implementation
    protected void e() {
        destroyed = true;
    }

    @Implementation
    protected int f() {
        started = true;
        return 0;
    }

    /** Advertising ends; only an error is reported through the bridge. */
    @Implementation
    protected void g() {
        started = false;
    }

    @Implementation
    protected int a(String host, int port) {
        this.host = host;
        this.port = port;
        return 0;
    }

    @Implementation
    protected int b(String name, String value) {
        properties.put(name, value);
        return 0;
    }

    @Implementation
    protected int a(String name, String value) {
        attributes.put(name, value);
        return 0;
    }

    /**
     * The buffer is left untouched, and the call always answers 0.
     */
    @Implementation
    protected int a(String token, byte[] buffer) {
        return 0;
    }

    @Implementation
    protected long a(String name, int clazz, int type, int option, byte[] text) {
        long handle = nextHandle++;
        entries.put(handle, new Object[] {name, clazz, type, option, text});
        return handle;
    }

    @Implementation
    protected int a(long entry) {
        // Answers 0 only for a handle that is still held; an unknown handle, or one already
        // removed, gets 1.
        return entries.remove(entry) != null ? 0 : 1;
    }

    @Implementation
    protected int a(String name, String type, String domain, long[] handles) {
        recordSets.put(name, handles);
        return 0;
    }

    @Implementation
    protected int a(String type, String domain, String name, String description, String device, String uuid, String host) {
        services.put(name, new String[] {type, domain, name, description, device, uuid, host});
        return 0;
    }

    @Implementation
    protected void b(String name) {
        services.remove(name);
    }

    @Implementation
    protected int a(String name, String txt, String token, String platform, String platformVer) {
        advertised = new String[] {name, txt, token, platform, platformVer};
        return 0;
    }
}
