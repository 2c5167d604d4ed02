/*
 * Abstract clipboard bridge. Subclasses watch the device clipboard and pass copied text to
 * sendClipboardText, which forwards it to the listener, while setClipboardText writes incoming
 * text. create builds a ClipboardMonitor and starts it without an initial sync.
 */
package unnamed;

import android.content.Context;

/**
 * Base of the clipboard transport: text copied on the device goes to the listener, text from the
 * peer is written with setClipboardText.
 */
public abstract class ServiceBase {
    /**
     * Receives the text copied on the device.
     */
    public interface Listener {
        void onTextReceived(String text);
    }

    public final Listener listener;
    public final Context context;

    public ServiceBase(Listener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    /**
     * The transport runs from its creation, both ways. Returns null when the clipboard cannot be
     * watched on this device.
     */
    public static ServiceBase create(Listener listener, Context context) {
        try {
            ServiceBase service = new ClipboardMonitor(listener, context);
            service.start(false);
            return service;
        } catch (CodedException e) {
            // A CodedException from construction or start gives null instead of propagating.
            return null;
        }
    }

    public Context getContext() {
        return context;
    }

    public void sendClipboardText(String text) {
        listener.onTextReceived(text);
    }

    /**
     * Starts watching; with syncOnStart the current clipboard text is sent at once.
     */
    public abstract void start(boolean syncOnStart);

    /**
     * With tracking, the monitor starts again and sends the current clipboard text at once.
     */
    public void setTracking(boolean tracking) {
        // stop always runs first, so start is not called here on a running monitor; with tracking
        // false, the monitor restarts without sending the current text.
        stop();
        start(tracking);
    }

    public abstract void stop();

    public abstract void setClipboardText(String text);
}
