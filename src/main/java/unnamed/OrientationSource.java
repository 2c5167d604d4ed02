/*
 * Both calls use the same int encoding: notifyOrientation reports an orientation, setOrientation
 * requests one, e.g. 1 means landscape.
 */
package unnamed;

/**
 * Implemented by the application: told the orientation VncServerImpl reports, and asked to switch
 * to another one (bit 0 set means landscape).
 */
public interface OrientationSource {
    void notifyOrientation(int orientation);

    void setOrientation(int orientation);
}
