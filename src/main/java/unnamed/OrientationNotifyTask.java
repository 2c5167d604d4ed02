/*
 * Tells the rotation listener the new orientation and, when restoreLandscape is set, requests
 * orientation 1. It then unsuspends the native server in every case.
 */
package unnamed;

public class OrientationNotifyTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final int orientation;
    public final boolean restoreLandscape;

    public OrientationNotifyTask(VncServerImpl server, int orientation, boolean restoreLandscape) {
        server.super();
        this.server = server;
        this.orientation = orientation;
        this.restoreLandscape = restoreLandscape;
    }

    @Override
    public void execute() {
        try {
            VncServerImpl.getRotationListener(server).notifyOrientation(orientation);
            if (restoreLandscape) {
                VncServerImpl.getLogger().info(
                        "Notify server app to switch back to landscape orientation");
                VncServerImpl.getRotationListener(server).setOrientation(1);
            }
        } catch (Throwable t) {
            VncServerImpl.getLogger().severe(
                    "Failed to notify application of orientation change: "
                            + t.toString());
        }
        VncServerImpl.getNativeServer(server).setSuspended(false);
    }
}
