/*
 * Tracks the remote display's viewport and latest control update and reports changes to callbacks
 * on a Handler thread. Updaters change viewport or currentInfo under the lock and post a runnable;
 * each runnable compares the live value with its delivered copy, returns if nothing changed, and
 * otherwise calls a snapshot of the listeners outside the lock. flushRunnable moves callbacks from
 * pendingListeners into listeners, first giving them the delivered rect and info. After reset the
 * handler is gone, so no further change is posted.
 */
package unnamed;

import android.graphics.Rect;
import android.os.Handler;
import android.os.RemoteControl;

import java.util.HashSet;
import java.util.logging.Logger;

public class ViewportTracker extends ViewListenerHolder implements RemoteControlListener {
    public final HashSet<ViewListenerHolder.Callback> listeners = new HashSet<>();
    public final Rect viewport = new Rect();
    /**
     * Last viewport delivered; rectRunnable compares against it to skip repeated posts.
     */
    public final Rect pendingViewport = new Rect();
    public ControlUpdate currentInfo = null;
    /**
     * Last info delivered; infoRunnable compares it with currentInfo through sameInfo.
     */
    public ControlUpdate pendingInfo = null;
    public HashSet<ViewListenerHolder.Callback> pendingListeners = new HashSet<>();
    public final Runnable flushRunnable = new Runnable() {
        @Override
        public final void run() {
            ControlUpdate controlUpdate;
            Rect rect;
            HashSet<ViewListenerHolder.Callback> callbacks;
            synchronized (ViewportTracker.this) {
                if (!ViewportTracker.this.pendingListeners.isEmpty()) {
                    // Copies are taken under the lock so callbacks run outside it without seeing
                    // later changes.
                    rect = new Rect(ViewportTracker.this.pendingViewport);
                    controlUpdate = ViewportTracker.this.pendingInfo != null ? new ControlUpdate(ViewportTracker.this.pendingInfo) : null;
                    // The set itself goes to the loop and a new one replaces it, so later
                    // additions do not disturb this delivery.
                    callbacks = ViewportTracker.this.pendingListeners;
                    ViewportTracker.this.listeners.addAll(ViewportTracker.this.pendingListeners);
                    ViewportTracker.this.pendingListeners = new HashSet<>();
                } else {
                    return;
                }
            }
            // Each new callback gets both values once, even an empty rect or null info.
            for (ViewListenerHolder.Callback callback : callbacks) {
                callback.onViewportChanged(rect);
                callback.onInfoChanged(controlUpdate);
            }
        }
    };
    public final Runnable rectRunnable = new Runnable() {
        @Override
        public final void run() {
            Rect rect;
            HashSet<ViewListenerHolder.Callback> callbacks;
            synchronized (ViewportTracker.this) {
                if (!ViewportTracker.this.viewport.equals(ViewportTracker.this.pendingViewport)) {
                    ViewportTracker.this.pendingViewport.set(ViewportTracker.this.viewport);
                    rect = new Rect(ViewportTracker.this.pendingViewport);
                    // A clone lets the listener set change while callbacks run outside the lock.
                    callbacks = (HashSet<ViewListenerHolder.Callback>) ViewportTracker.this.listeners.clone();
                } else {
                    return;
                }
            }
            for (ViewListenerHolder.Callback callback : callbacks) {
                callback.onViewportChanged(rect);
            }
        }
    };
    public final Runnable infoRunnable = new Runnable() {
        @Override
        public final void run() {
            ControlUpdate controlUpdate;
            HashSet<ViewListenerHolder.Callback> callbacks;
            synchronized (ViewportTracker.this) {
                if (!ViewportTracker.sameInfo(ViewportTracker.this.currentInfo, ViewportTracker.this.pendingInfo)) {
                    ViewportTracker.this.pendingInfo = ViewportTracker.this.currentInfo;
                    controlUpdate = ViewportTracker.this.pendingInfo != null ? new ControlUpdate(ViewportTracker.this.pendingInfo) : null;
                    callbacks = (HashSet<ViewListenerHolder.Callback>) ViewportTracker.this.listeners.clone();
                } else {
                    return;
                }
            }
            for (ViewListenerHolder.Callback callback : callbacks) {
                callback.onInfoChanged(controlUpdate);
            }
        }
    };
    public Handler handler;

    static {
        Logger.getLogger("com.lantarex.serversdk");
    }

    public ViewportTracker(Handler handler) {
        this.handler = handler;
    }

    public static final boolean sameInfo(ControlUpdate a, ControlUpdate b) {
        // Two nulls match, one null does not, and otherwise equals decides.
        return (a != null && a.equals(b)) || (a == null && b == null);
    }

    @Override
    public void onControlAvailable(RemoteControl remoteControl) {
        // A null control is ignored and the viewport is left as it was.
        if (remoteControl != null) {
            try {
                // If this call throws, the catch below swallows it and the viewport keeps its old
                // value.
                RemoteControl.DeviceInfo info = remoteControl.j();
                int width = info.fbWidth;
                int height = info.fbHeight;
                // Odd orientations are rotated by 90 degrees, so width and height swap
                if ((info.displayOrientation & 1) == 1) {
                    int swap = height;
                    height = width;
                    width = swap;
                }
                synchronized (this) {
                    // The viewport is anchored at 0,0; an 800x480 frame buffer with orientation 1
                    // becomes 480 wide and 800 high.
                    this.viewport.set(0, 0, width, height);
                    notifyRectChanged();
                }
            } catch (RemoteControl.l e) {
            }
        }
    }

    @Override
    public void onControlUpdate(ControlUpdate controlUpdate) {
        synchronized (this) {
            this.currentInfo = controlUpdate;
            // Several updates before the handler runs deliver only the latest value; later runs of
            // the same post find nothing new.
            notifyInfoChanged();
        }
    }

    public synchronized void reset() {
        this.pendingListeners.clear();
        this.listeners.clear();
        if (this.handler != null) {
            this.handler.removeCallbacks(this.rectRunnable);
            this.handler.removeCallbacks(this.infoRunnable);
            this.handler.removeCallbacks(this.flushRunnable);
            // With the handler null, notifyRectChanged and notifyInfoChanged stop posting.
            this.handler = null;
        }
        this.viewport.setEmpty();
        // Emptying both rects means the next non-empty viewport counts as a change.
        this.pendingViewport.setEmpty();
    }

    public final synchronized void notifyRectChanged() {
        if (this.handler != null) {
            this.handler.post(this.rectRunnable);
        }
    }

    public final synchronized void notifyInfoChanged() {
        if (this.handler != null) {
            this.handler.post(this.infoRunnable);
        }
    }

}
