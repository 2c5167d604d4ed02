/*
 * Adapts a view's ViewOverlay to DrawableOverlay: drawables added are drawn over the view, and
 * removing them stops that.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOverlay;

/**
 * Adds and removes drawables on the overlay of a view.
 */
public class OverlayViewWrapper implements DrawableOverlay {
    public final ViewOverlay overlay;

    public OverlayViewWrapper(View targetView) {
        // The overlay is fetched once, so every later call acts on the view given here.
        overlay = targetView.getOverlay();
    }

    @Override
    public void addDrawable(Drawable d) {
        overlay.add(d);
    }

    @Override
    public void removeDrawable(Drawable d) {
        overlay.remove(d);
    }
}
