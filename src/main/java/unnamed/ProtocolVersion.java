/*
 * Major-and-minor version value with an ordering test.
 */
package unnamed;

/**
 * Protocol version as major and minor number, as the core reports the negotiated and the
 * viewer's versions.
 */
public class ProtocolVersion {
    public static final ProtocolVersion MIRRORLINK_1_3 = new ProtocolVersion(1, 3);

    public final int major;
    public final int minor;

    public ProtocolVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public boolean isAtLeast(ProtocolVersion other) {
        // Major is compared first and minor only on equal majors; e.g. 2.0 is at least 1.3, and
        // 1.2 is not.
        return major > other.major || (major == other.major && minor >= other.minor);
    }
}
