/*
 * When executed, hands the server, connection info and stored boolean to the channel listener's
 * onStateChanged. Exceptions are not caught here and leave execute.
 */
package unnamed;

public class ForwardFlaggedCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ChannelListener listener;
    public final ConnectionInfo info;
    public final boolean flag;

    public ForwardFlaggedCallback(VncServerImpl server, ChannelListener listener, ConnectionInfo info, boolean flag) {
        server.super();
        this.server = server;
        this.listener = listener;
        this.info = info;
        this.flag = flag;
    }

    @Override
    public void execute() {
        listener.onStateChanged(server, info, flag);
    }
}
