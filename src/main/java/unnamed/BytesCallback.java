package unnamed;

import java.util.logging.Level;

public class BytesCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final byte[] bytes;

    public BytesCallback(VncServerImpl server, byte[] bytes) {
        server.super();
        this.server = server;
        this.bytes = bytes;
    }

    @Override
    public void execute() {
        try {
            // The array is passed as stored; a runtime exception from the listener is only
            // logged, and no native result is set.
            VncServerImpl.getListener(server).onServerKeyGenerated(server, bytes);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
        }

    }
}
