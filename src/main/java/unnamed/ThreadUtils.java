/*
 * Posts work to the main looper through one shared handler. checkMainThread() throws
 * IllegalStateException when it is called from any other thread.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

/**
 * The main-looper thread on which extension and Wi-Fi work runs.
 */
public class ThreadUtils {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }

    public static void checkMainThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Not on the main thread");
        }
    }
}
