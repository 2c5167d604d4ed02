package unnamed;

import java.util.Map;

public class MapApplyTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final ClientEventConfiguration params;
    public final Map map;

    public MapApplyTask(VncServerImpl server, ClientEventConfiguration paramsRecord, Map map) {
        server.super();
        this.server = server;
        this.params = paramsRecord;
        this.map = map;
    }

    @Override
    public void execute() {
        // Passes the parameters and the raw map unchanged to the asynchronous callbacks.
        VncServerImpl.getAsyncCallbacks(server).applyMap(params, map);
    }
}
