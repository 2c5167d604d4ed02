package unnamed;

public class ConfigUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final VncDisplayConfiguration config;

    public ConfigUpdateTask(VncServerImpl serverIn, VncDisplayConfiguration vncDisplayConfiguration) {
        serverIn.super();
        this.server = serverIn;
        this.config = vncDisplayConfiguration;
    }

    @Override
    public void execute() {
        // The protocol state is set to 50 before the configuration is applied asynchronously.
        VncServerImpl.setProtocolStateFor(server, 50);
        VncServerImpl.getAsyncCallbacks(server).applyConfig(config);
    }
}
