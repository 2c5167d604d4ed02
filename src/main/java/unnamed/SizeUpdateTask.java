/*
 * Forwards an event-mapping request, made of a source type and a key code, to the asynchronous
 * callbacks after the status tracker records it.
 */
package unnamed;

public class SizeUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final int sourceType;
    public final int keyCode;

    public SizeUpdateTask(VncServerImpl server, int sourceType, int keyCode) {
        server.super();
        this.server = server;
        this.sourceType = sourceType;
        this.keyCode = keyCode;
    }

    @Override
    public void execute() {
        // Marks event mapping, which sendEventMappingReply ends, before the request is passed on.
        VncServerImpl.getStatusTracker(server).addEventMapping();
        // The arguments keep the constructor's order, source type then key code.
        VncServerImpl.getAsyncCallbacks(server).onEventMappingRequest(sourceType, keyCode);
    }
}
