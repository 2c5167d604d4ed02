package unnamed;

public class PairUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final DeviceStatus first;
    public final DeviceStatus second;

    public PairUpdateTask(VncServerImpl serverIn, DeviceStatus deviceStatusLocal, DeviceStatus deviceStatusRemote) {
        serverIn.super();
        this.server = serverIn;
        this.first = deviceStatusLocal;
        this.second = deviceStatusRemote;
    }

    @Override
    public void execute() {
        // Local status goes first and remote second, as in the constructor.
        VncServerImpl.getAsyncCallbacks(server).applyPair(first, second);
    }
}
