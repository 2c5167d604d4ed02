/*
 * A contract for an object that reports a radius and a compat-shadow flag and accepts insets and a
 * background drawable.
 */
package unnamed;

import android.graphics.drawable.Drawable;

public interface MaterialBackgroundHost {

    boolean isCompatShadow();

    float getRadius();

    void setInsets(int insetLeft, int insetTop, int insetRight, int insetBottom);
    void setBackgroundDrawable(Drawable background);
}
