package unnamed;

public class ByteDataCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ChannelListener listener;
    public final ConnectionInfo info;
    public final byte[] data;

    public ByteDataCallback(VncServerImpl serverIn, ChannelListener channelListener, ConnectionInfo connectionInfo, byte[] dataIn) {
        serverIn.super();
        this.server = serverIn;
        this.listener = channelListener;
        this.info = connectionInfo;
        this.data = dataIn;
    }

    @Override
    public void execute() {
        ChannelListener target = listener;
        VncServerImpl owner = server;
        ConnectionInfo connection = info;
        byte[] payload = data;
        // The whole array is delivered, from offset 0 to its length; a null array would throw
        // before the listener runs.
        target.onDataReceived(owner, connection, payload, 0, payload.length);
    }
}
