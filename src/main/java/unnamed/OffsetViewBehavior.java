/*
 * CoordinatorLayout calls onLayoutChild, which lets the parent place the view first. It then
 * records that position in a ViewOffsetHelper created on the first layout, and applies any offset
 * stored before that. setTopOffset goes straight to the helper once it exists, and until then is
 * held in pendingTopOffset.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * Behavior that lays its view out as the parent does and then moves it by a top offset kept in a
 * {@link ViewOffsetHelper}. An offset set before the first layout is applied at that layout.
 *
 * @param <V> View type.
 */
public class OffsetViewBehavior<V extends View> extends CoordinatorLayout.Behavior<V> {

    public ViewOffsetHelper offsetHelper;
    public int pendingTopOffset;

    public OffsetViewBehavior() {
    }

    public OffsetViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, V child, int layoutDirection) {
        parent.onLayoutChild(child, layoutDirection);
        if (offsetHelper == null) {
            offsetHelper = new ViewOffsetHelper(child);
        }
        offsetHelper.captureLayout();
        // For example, setTopOffset(24) before the first layout returns false and stores 24; this
        // layout applies 24 and resets the value, and 0 means nothing is waiting.
        if (pendingTopOffset != 0) {
            offsetHelper.setTopOffset(pendingTopOffset);
            pendingTopOffset = 0;
        }
        return true;
    }

    public boolean setTopOffset(int offset) {
        if (offsetHelper != null) {
            return offsetHelper.setTopOffset(offset);
        }
        pendingTopOffset = offset;
        return false;
    }

    public int getTopOffset() {
        // Before the first layout this reports 0, even when an offset is pending.
        return offsetHelper != null ? offsetHelper.getTopOffset() : 0;
    }
}
