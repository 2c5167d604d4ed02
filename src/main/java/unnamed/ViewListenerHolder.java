/*
 * Declares the callback for viewport bounds and control updates.
 */
package unnamed;

import android.graphics.Rect;

public abstract class ViewListenerHolder
{
    public interface Callback
    {
        void onViewportChanged(Rect bounds);
        void onInfoChanged(ControlUpdate update);
    }
}
