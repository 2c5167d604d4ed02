package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds an enabled flag and a list of cancelable listeners that can all be cancelled at once.
 */
public abstract class CancelableGroup {
    public boolean enabled;
    /**
     * Copy-on-write lets cancelAll iterate over a snapshot, so a listener may add or remove
     * listeners during cancel.
     */
    public CopyOnWriteArrayList<Cancelable> listeners = new CopyOnWriteArrayList<Cancelable>();

    public CancelableGroup(boolean enabled) {
        this.enabled = enabled;
    }

    public void addListener(Cancelable cancelable) {
        listeners.add(cancelable);
    }

    public abstract void execute();

    public final boolean isEnabled() {
        return enabled;
    }

    /**
     * Cancels all registered listeners.
     */
    public final void cancelAll() {
        // Listeners stay registered after cancel, and enabled is not changed.
        for (Cancelable c : listeners) {
            c.cancel();
        }
    }

    public void removeListener(Cancelable cancelable) { listeners.remove(cancelable); }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
