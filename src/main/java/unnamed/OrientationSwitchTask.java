/*
 * Derives the wanted orientation from a width and height and asks the rotation listener to apply
 * it, unless it equals the last known orientation. Failures go through fail, including a missing
 * rotation listener. fail records the error on the server and notifies the active connection if
 * there is one.
 */
package unnamed;

public class OrientationSwitchTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final int width;
    public final int height;

    public OrientationSwitchTask(VncServerImpl server, int widthIn, int heightIn) {
        server.super();
        this.server = server;
        width = widthIn;
        height = heightIn;
    }

    @Override
    public void execute() {
        try {
            boolean landscape = width > height;
            int oldOrient = VncServerImpl.getLastOrientation(server);
            // Bit 0 of the orientation value marks landscape.
            int newOrientation = oldOrient & -2 | (landscape ? 1 : 0);
            synchronized (VncServerImpl.getNativeServer(server)) {
                // The comparison rereads the last orientation under the native server's lock.
                if (newOrientation == VncServerImpl.getLastOrientation(server)) {
                    return;
                }
            }
            if (VncServerImpl.getRotationListener(server) == null) {
                VncServerImpl.getLogger().severe(
                        "Need to force an orientation, but no way to notify application.");
                fail(new CodedException(60));
            } else {
                VncServerImpl.getRotationListener(server).setOrientation(newOrientation);
            }
        } catch (Throwable t) {
            fail(new CodedException(102, t));
        }
    }

    public final void fail(CodedException error) {
        Connection active;
        synchronized (VncServerImpl.getNativeServer(server)) {
            // Only the read of the active connection is locked; the error is set and sent outside
            // the lock.
            active = VncServerImpl.getActiveConnection(server);
        }
        VncServerImpl.setFailure(server, error);
        if (active != null) {
            active.notifyError(error);
        }
    }
}
