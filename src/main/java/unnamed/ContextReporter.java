/*
 * Callbacks for when VncServerImpl's RemoteControl becomes available and when it is released.
 */
package unnamed;

import android.os.RemoteControl;

/**
 * A helper that VncServerImpl tells when its RemoteControl becomes available and when it is
 * released.
 */
public interface ContextReporter {
    void onRemoteControlAvailable(RemoteControl remoteControl);

    void onRemoteControlReleased();
}
