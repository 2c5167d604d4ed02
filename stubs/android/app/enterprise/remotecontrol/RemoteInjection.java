package android.app.enterprise.remotecontrol;

import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Stand-in for Samsung's remote injection API. Without Samsung's service there is no instance,
 * and no event is injected.
 */
public class RemoteInjection {
    public static RemoteInjection getInstance() {
        return null;
    }

    public boolean injectKeyEvent(KeyEvent event, boolean sync) {
        return false;
    }

    public boolean injectPointerEvent(MotionEvent event, boolean sync) {
        return false;
    }
}
