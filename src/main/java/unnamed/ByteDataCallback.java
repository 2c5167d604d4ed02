/*
 * Delivers a received byte array to a channel listener when executed, together with the server and
 * connection info.
 */
package unnamed;

public class ByteDataCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ChannelListener listener;
    public final ConnectionInfo info;
    public final byte[] data;

    public ByteDataCallback(VncServerImpl server, ChannelListener listener, ConnectionInfo info, byte[] data) {
        server.super();
        this.server = server;
        this.listener = listener;
        this.info = info;
        this.data = data;
    }

    @Override
    public void execute() {
        // Offset 0 and data.length hand over the whole array; a null array would throw here.
        listener.onDataReceived(server, info, data, 0, data.length);
    }
}
