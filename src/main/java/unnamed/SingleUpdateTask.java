/*
 * When executed, forwards the stored audio-blocking notification unchanged to the asynchronous
 * callbacks through onAudioBlocked, with no state change or exception handling.
 */
package unnamed;

public class SingleUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final VncAudioBlockingNotification notification;

    public SingleUpdateTask(VncServerImpl server,
                            VncAudioBlockingNotification notification) {
        server.super();
        this.server = server;
        this.notification = notification;
    }

    @Override
    public void execute() {
        VncServerImpl.getAsyncCallbacks(server).onAudioBlocked(notification);
    }
}
