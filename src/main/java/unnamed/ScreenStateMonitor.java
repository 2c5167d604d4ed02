/*
 * Keeps one cached flag, true while the device is not interactive or the keyguard is locked, and
 * passes changes to a copy-on-write listener set. The constructor registers for screen off, screen
 * on and user present, and reads the state. Each broadcast, and each newly available
 * RemoteControl, triggers update, which notifies only when the flag changes. release clears the
 * listeners and unregisters the receiver once.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;
import android.os.RemoteControl;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Tells its listeners whether the screen is off or the keyguard is showing, from the screen
 * broadcasts. Listeners are called on the main thread, or on the adding thread from addListener.
 */
public class ScreenStateMonitor extends BroadcastReceiver implements ContextReporter {
    public interface Listener {
        /**
         * @param offOrLocked true while the screen is off or the keyguard is showing.
         */
        void onScreenStateChanged(boolean offOrLocked);
    }

    public final Context context;
    public final PowerManager powerManager;
    public final KeyguardManager keyguardManager;
    /**
     * Copy-on-write, so listeners can be added or removed while update iterates over the set.
     */
    public final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    public boolean offOrLocked;
    /**
     * Guards unregisterReceiver, so a second release does not unregister again.
     */
    public boolean registered;

    public ScreenStateMonitor(Context context) {
        this.context = context;
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // User present arrives when the keyguard is dismissed, which screen on alone would not
        // tell.
        filter.addAction(Intent.ACTION_USER_PRESENT);
        context.registerReceiver(this, filter);
        registered = true;
        offOrLocked = isScreenOffOrLocked();
    }

    public boolean isScreenOffOrLocked() {
        // isInteractive is false while the screen is off.
        return !powerManager.isInteractive() || keyguardManager.isKeyguardLocked();
    }

    /**
     * A new listener assumes the screen is on and unlocked, so it is told at once only otherwise.
     */
    public void addListener(Listener listener) {
        listeners.add(listener);
        if (offOrLocked) {
            listener.onScreenStateChanged(true);
        }
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        update();
    }

    public final void update() {
        boolean state = isScreenOffOrLocked();
        // Broadcasts that leave the flag unchanged, such as screen on under a locked keyguard,
        // notify nobody.
        if (state != offOrLocked) {
            offOrLocked = state;
            for (Listener listener : listeners) {
                listener.onScreenStateChanged(state);
            }
        }
    }

    /**
     * The keyguard may have changed while no broadcast was due, so the state is read again.
     */
    @Override
    public void onRemoteControlAvailable(RemoteControl remoteControl) {
        update();
    }

    @Override
    public void onRemoteControlReleased() {
    }

    public void release() {
        listeners.clear();
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }
}
