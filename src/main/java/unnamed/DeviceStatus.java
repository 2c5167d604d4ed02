/*
 * Holds a device feature bit mask and formats it for logging.
 */
package unnamed;

public class DeviceStatus {
    public int features;

    /**
     * 端末状態（現在Featureのみ）
     */
    public DeviceStatus(int features) {
        this.features = features;
    }

    /**
     * 端末Feature
     */
    public int getFeatures() {
        return features;
    }

    public String toString() {
        StringBuffer s = new StringBuffer();
        s.append("VNCDeviceStatus\n");
        // Features is printed as unsigned hex, so 5 shows as 5 and -1 as ffffffff.
        s.append("    - features = 0x" + Integer.toHexString(features) + "\n");
        return s.toString();
    }
}
