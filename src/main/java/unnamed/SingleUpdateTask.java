package unnamed;

public class SingleUpdateTask extends VncServerImpl.PostedCallback {
    public final VncServerImpl server;
    public final VncAudioBlockingNotification notification;

    public SingleUpdateTask(VncServerImpl serverIn,
                            VncAudioBlockingNotification notificationIn) {
        serverIn.super();
        this.server = serverIn;
        notification = notificationIn;
    }

    @Override
    public void execute() {
        // Passes the notification straight to the asynchronous callbacks and handles no exception
        // here.
        VncServerImpl.getAsyncCallbacks(server).applyNotification(notification);
    }
}
