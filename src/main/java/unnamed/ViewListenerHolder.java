package unnamed;

import android.graphics.Rect;

/**
 * Holds no state and declares only the Callback interface.
 */
public abstract class ViewListenerHolder
{
    public interface Callback
    {
        void onBoundsChanged(Rect bounds);
        void onControlUpdate(ControlUpdate update);
    }
}
