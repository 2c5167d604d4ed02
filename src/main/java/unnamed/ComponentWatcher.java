package unnamed;

import android.content.ComponentName;

import java.util.List;

/**
 * Keeps track of components and notifies registered listeners.
 */
public abstract class ComponentWatcher {
    /**
     * Priority levels.
     */
    public enum Priority {HIGHEST, NORMAL}

    /**
     * An object which references a {@link ComponentName}.
     */
    public interface ComponentSource {
        /**
         * Returns the component referenced by this object.
         *
         * @return a {@link ComponentName} instance.
         */
        ComponentName getComponent();
    }

    /**
     * A listener that receives a list of {@link ComponentSource ComponentSources}.
     */
    public interface RequestListener {
        /**
         * Implementations receive the available sources as a list together with the report flags.
         */
        void onRequest(List<ComponentSource> available, int flags);
    }

    /**
     * A listener that is told about changes.
     */
    public interface ChangeListener {
        /**
         * Carries no details; listeners must query the watcher themselves.
         */
        void onChange();
    }

    public abstract void addChangeListener(ChangeListener changeListener);

    public abstract void removeChangeListener(ChangeListener changeListener);

    public abstract void addRequestListener(RequestListener requestListener);

    public abstract void removeRequestListener(RequestListener requestListener);
}
