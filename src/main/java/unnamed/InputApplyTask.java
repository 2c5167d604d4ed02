package unnamed;

public class InputApplyTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ServerEventConfiguration eventConfig;
    public final ClientDisplayConfiguration clientConfig;

    public InputApplyTask(VncServerImpl server, ServerEventConfiguration eventConfig,
                          ClientDisplayConfiguration clientConfig) {
        server.super();
        this.server = server;
        this.eventConfig = eventConfig;
        this.clientConfig = clientConfig;
    }

    @Override
    public void execute() {
        // The protocol state moves to 52 only when an event configuration is supplied; the input is applied
        // either way.
        if (eventConfig != null) {
            VncServerImpl.setProtocolStateFor(server, 52);
        }
        VncServerImpl.getAsyncCallbacks(server).onClientDisplayConfig(clientConfig, eventConfig);
    }
}
