package unnamed;

import java.util.logging.Level;

public class StringPairCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final byte[] first;
    public final byte[] second;

    public StringPairCallback(VncServerImpl server, byte[] arrA, byte[] arrB) {
        server.super();
        this.server = server;
        this.first = arrA;
        this.second = arrB;
    }

    @Override
    public void execute() {
        try {
            // Both byte arrays are decoded with the platform default charset.
            VncServerImpl.getListener(server).onStringPair(server, new String(first), new String(second));
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
            // A runtime exception from the listener is reported natively as a false string
            // result.
            VncServerImpl.getNativeServer(server).acceptAuth(false);
        }

    }
}
