/*
 * Adds drawables to, or removes them from, a layer drawn over a view.
 */
package unnamed;

import android.graphics.drawable.Drawable;

/**
 * Draws added drawables over a view's content.
 */
public interface DrawableOverlay {
    void addDrawable(Drawable d);

    void removeDrawable(Drawable d);
}
