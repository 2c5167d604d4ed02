/*
 * Logs the remote key and the server's own identity as formatted bytes, then gives the listener
 * the session and remote keys. If the listener throws a runtime exception, the native server is
 * told to reject the remote key.
 */
package unnamed;

import java.util.logging.Level;

public class KeyExchangeCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final byte[] remoteKey;
    public final byte[] sessionKey;

    public KeyExchangeCallback(VncServerImpl server, byte[] remoteKey, byte[] sessionKey) {
        server.super();
        this.server = server;
        this.remoteKey = remoteKey;
        this.sessionKey = sessionKey;
    }

    @Override
    public void execute() {
        String remoteBytes = VncServerImpl.formatBytesOf(server, remoteKey);
        String localBytes = VncServerImpl.formatBytesOf(server, server.getServerIdentity());
        VncServerImpl.getLogger().info("Local key: " + localBytes + " Remote key: " + remoteBytes);

        try {
            // The argument order differs from the constructor: sessionKey comes before remoteKey.
            VncServerImpl.getListener(server).onKeyExchange(server, sessionKey, remoteKey);
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
            VncServerImpl.getNativeServer(server).acceptRemoteKey(false);
        }

    }
}
