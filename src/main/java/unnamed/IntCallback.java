package unnamed;

public class IntCallback extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final int value;

    public IntCallback(VncServerImpl serverIn, int intIn) {
        serverIn.super();
        this.server = serverIn;
        value = intIn;
    }

    @Override
    public void execute() {
        // Unlike the other listener callbacks, this call catches no exception.
        VncServerImpl.getListener(server).onInt(server, value);
    }
}
