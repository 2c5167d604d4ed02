package unnamed;

public class PairUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final DeviceStatus request;
    public final DeviceStatus reply;

    public PairUpdateTask(VncServerImpl server, DeviceStatus request, DeviceStatus reply) {
        server.super();
        this.server = server;
        this.request = request;
        this.reply = reply;
    }

    @Override
    public void execute() {
        // The request goes first and the reply second, as in the constructor.
        VncServerImpl.getAsyncCallbacks(server).onDeviceStatusRequest(request, reply);
    }
}
