/*
 * When executed, sets the server's protocol state to 50 and then forwards the stored display
 * configuration to the asynchronous callbacks' onServerDisplayConfig.
 */
package unnamed;

public class ConfigUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final VncDisplayConfiguration config;

    public ConfigUpdateTask(VncServerImpl server, VncDisplayConfiguration config) {
        server.super();
        this.server = server;
        this.config = config;
    }

    @Override
    public void execute() {
        VncServerImpl.setProtocolStateFor(server, 50);
        VncServerImpl.getAsyncCallbacks(server).onServerDisplayConfig(config);
    }
}
