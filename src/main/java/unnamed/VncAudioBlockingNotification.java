/*
 * Immutable holder for the reason value carried by one audio blocking notification.
 */
package unnamed;

/**
 * An audio blocking notification from the viewer, with reason bits.
 */
public class VncAudioBlockingNotification {
    public final int reason;

    public VncAudioBlockingNotification(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
