package unnamed;

import java.util.Map;

public class MapApplyTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ClientEventConfiguration config;
    public final Map map;

    public MapApplyTask(VncServerImpl server, ClientEventConfiguration config, Map map) {
        server.super();
        this.server = server;
        this.config = config;
        this.map = map;
    }

    @Override
    public void execute() {
        // Passes the configuration and the raw map unchanged to the asynchronous callbacks.
        VncServerImpl.getAsyncCallbacks(server).onClientEventConfig(config, map);
    }
}
