package unnamed;

import android.animation.TimeInterpolator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.animation.AnimationUtils;

/**
 * Elevation and background handling of a floating button, shared by the API-level variants.
 * updatePadding hands the shadow padding to the background host.
 */
public abstract class ButtonImplBase {
    public static final TimeInterpolator ELEVATION_INTERPOLATOR = AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR;
    public static final int[] PRESSED_ENABLED_STATE_SET = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    public static final int[] HOVERED_FOCUSED_ENABLED_STATE_SET =
            {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] FOCUSED_ENABLED_STATE_SET = {android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] HOVERED_ENABLED_STATE_SET = {android.R.attr.state_hovered, android.R.attr.state_enabled};
    public static final int[] ENABLED_STATE_SET = {android.R.attr.state_enabled};
    /**
     * A zero-length state set matches every view state.
     */
    public static final int[] EMPTY_STATE_SET = new int[0];

    public final VisibilityButton button;
    public final MaterialBackgroundHost backgroundHost;
    public Drawable rippleBackground;
    public float baseElevation;
    public float hoverTranslationZ;
    public float pressedTranslationZ;
    /**
     * Scratch rectangle reused by every updatePadding call instead of allocating a new Rect each
     * time.
     */
    public final Rect tmpRect = new Rect();

    public ButtonImplBase(VisibilityButton button, MaterialBackgroundHost backgroundHost) {
        this.button = button;
        this.backgroundHost = backgroundHost;
    }

    public abstract boolean isClipEnabled();

    /**
     * Does nothing until a subclass has created rippleBackground, and a tint given before then is
     * not stored here.
     */
    public void setBackgroundTintList(ColorStateList tint) {
        if (rippleBackground != null) {
            DrawableCompat.setTintList(rippleBackground, tint);
        }
    }

    public abstract float getElevation();

    public abstract void getPadding(Rect rect);

    public abstract void onPaddingReset();

    public abstract void updateShadow();

    public abstract void onStateChanged(int[] state);

    public abstract void setupStateAnimators(float elevation, float hoverTranslationZ, float pressedTranslationZ);

    public abstract void setBackgroundPadding(Rect rect);

    /**
     * Final, so every variant uses the same order: the subclass measures the shadow padding into
     * the scratch rect, applies it to its background, and the host then gets the same four values
     * as insets. Example: measured padding of left 4, top 6, right 4, bottom 2 reaches the host as
     * setInsets(4, 6, 4, 2).
     */
    public final void updatePadding() {
        Rect rect = tmpRect;
        getPadding(rect);
        setBackgroundPadding(rect);
        backgroundHost.setInsets(rect.left, rect.top, rect.right, rect.bottom);
    }
}
