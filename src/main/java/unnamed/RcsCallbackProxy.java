/*
 * Adapts the RemoteControl status and custom callbacks to a Listener, adding a fixed generation to
 * each call.
 */
package unnamed;

import android.os.Bundle;
import android.os.RemoteControl;

/**
 * Forwards an RCS's status and custom callbacks to the server, stamped with the generation the
 * proxy was made for, so the server can drop callbacks from a control it no longer uses.
 */
public class RcsCallbackProxy implements RemoteControl.f, RemoteControl.g {
    public interface Listener {
        void onConnectionStatus(long generation, int status);

        void onDeviceInfoChanged(long generation);

        void onCustomCallback(long generation, String path, Bundle bundle);

        void onControlInfoChanged(long generation, boolean ignoreWindow, boolean systemAlert);
    }

    /**
     * Fixed per proxy, so a new generation needs a new proxy.
     */
    public final long generation;
    public final Listener listener;

    public RcsCallbackProxy(long generation, Listener listener) {
        this.generation = generation;
        this.listener = listener;
    }

    @Override
    public void d(int status) {
        // d is the status callback; the status code goes through unchanged.
        listener.onConnectionStatus(generation, status);
    }

    @Override
    public void c(String path, Bundle data) {
        // c is the custom callback; the path and bundle are passed on as given.
        listener.onCustomCallback(generation, path, data);
    }
}
