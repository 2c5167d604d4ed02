/*
 * Callbacks for control updates and for a RemoteControl becoming available.
 */
package unnamed;

import android.os.RemoteControl;

public interface RemoteControlListener {
    void onControlUpdate(ControlUpdate update);
    void onControlAvailable(RemoteControl control);
}
