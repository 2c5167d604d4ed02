/*
 * Turns the received username and password bytes into Strings and hands them to the listener. If
 * the listener throws a runtime exception, the native server is told authentication failed.
 */
package unnamed;

import java.util.logging.Level;

public class StringPairCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final byte[] username;
    public final byte[] password;

    public StringPairCallback(VncServerImpl server, byte[] username, byte[] password) {
        server.super();
        this.server = server;
        this.username = username;
        this.password = password;
    }

    @Override
    public void execute() {
        try {
            // new String(byte[]) decodes with the platform default charset. A null array throws
            // NullPointerException, which is caught below and treated as a failure.
            VncServerImpl.getListener(server).onCredentialsReceived(server, new String(username), new String(password));
        } catch (RuntimeException exception) {
            VncServerImpl.getLogger().log(Level.SEVERE, "Caught exception from application: ", exception);
            // A runtime exception from the listener is reported natively as a failed
            // authentication.
            VncServerImpl.getNativeServer(server).acceptAuth(false);
        }

    }
}
