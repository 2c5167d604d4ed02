package unnamed;

/**
 * Posted callback that reports the stored connection and flag to the given channel listener, not
 * to the server's own listener.
 */
public class ForwardFlaggedCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ChannelListener listener;
    public final ConnectionInfo info;
    public final boolean flag;

    public ForwardFlaggedCallback(VncServerImpl serverIn, ChannelListener channelListener, ConnectionInfo connectionInfo, boolean flag1) {
        serverIn.super();
        this.server = serverIn;
        this.listener = channelListener;
        this.info = connectionInfo;
        this.flag = flag1;
    }

    @Override
    public void execute() {
        listener.onStateChanged(server, info, flag);
    }
}
