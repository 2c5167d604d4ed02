/*
 * Holds a path and an Android Bundle until executed, then passes both unchanged to the server's
 * event callbacks through sendBundle.
 */
package unnamed;

import android.os.Bundle;

public class BundleCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final String path;
    public final Bundle bundle;

    public BundleCallback(VncServerImpl server, String path, Bundle bundle) {
        server.super();
        this.server = server;
        this.path = path;
        this.bundle = bundle;
    }

    @Override
    public void execute() {
        VncServerImpl.getEventCallbacks(server).sendBundle(path, bundle);
    }
}
