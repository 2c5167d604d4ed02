package unnamed;

import android.os.Bundle;

public class BundleCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final String name;
    public final Bundle bundle;

    public BundleCallback(VncServerImpl serverIn, String str, Bundle bndl) {
        serverIn.super();
        this.server = serverIn;
        this.name = str;
        this.bundle = bndl;
    }

    @Override
    public void execute() {
        // This goes to the session handler, not the listener, and catches no exceptions.
        VncServerImpl.getEventCallbacks(server).sendBundle(name, bundle);
    }
}
