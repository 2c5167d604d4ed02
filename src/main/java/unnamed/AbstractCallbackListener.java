/*
 * Callbacks the server makes into the app: implementations answer property lookups by key, take
 * leveled messages, forward a Bundle to a path and restore the orientation lock.
 */
package unnamed;

import android.os.Bundle;

/**
 * The app's answers to the server's high-level events: a server property, messages, custom
 * request results and orientation lock restores.
 */
public interface AbstractCallbackListener {
    public String getServerProperty(int key);

    public void reportMessage(int level, String message);

    public void sendBundle(String path, Bundle bundle);

    public void onRestoreOrientationLock(boolean restorePending, int restore);
}
