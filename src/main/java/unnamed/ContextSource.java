/*
 * A single callback that receives the new device orientation.
 */
package unnamed;

/**
 * Told by VncServerImpl when the device orientation changes.
 */
public interface ContextSource {
    void onOrientationChanged(int orientation);
}
