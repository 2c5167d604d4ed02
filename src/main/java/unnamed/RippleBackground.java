/*
 * RippleDrawable that sends setColorFilter to the first layer inside its inset content.
 */
package unnamed;

import android.content.res.ColorStateList;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;

/**
 * Ripple over an inset fill-and-stroke layer pair; a colour filter goes to the fill only.
 */
public class RippleBackground extends RippleDrawable {

    public RippleBackground(ColorStateList color, InsetDrawable content, Drawable mask) {
        super(color, content, mask);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        if (getDrawable(0) != null) {
            // The casts require layer 0 to be an InsetDrawable that wraps a LayerDrawable whose
            // first layer is a GradientDrawable; the ripple and the other layers get no filter.
            LayerDrawable layers = (LayerDrawable) ((InsetDrawable) getDrawable(0)).getDrawable();
            ((GradientDrawable) layers.getDrawable(0)).setColorFilter(colorFilter);
        }
    }
}
