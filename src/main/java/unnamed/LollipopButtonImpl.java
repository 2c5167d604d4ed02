/*
 * Gives a button its shadow through platform elevation and translationZ rather than drawn shadows.
 * setupStateAnimators installs a StateListAnimator mapping pressed, hovered, focused, enabled and
 * empty states to animations, except on API 21, where onStateChanged sets the values directly on
 * each state change. When the background host reports a compat shadow, padding is derived from
 * shadow geometry and the ripple background is wrapped in an InsetDrawable with that padding;
 * otherwise padding is zero and the ripple is used unwrapped.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import com.google.android.material.ripple.RippleUtils;
import com.google.android.material.shadow.ShadowDrawableWrapper;

import java.util.ArrayList;

public class LollipopButtonImpl extends ButtonImplBase {

    /**
     * Wrapper around the ripple background, built by setBackgroundPadding only when compat shadows
     * are on.
     */
    public InsetDrawable insetDrawable;

    public LollipopButtonImpl(VisibilityButton visibilityButton, MaterialBackgroundHost materialBackgroundHost) {
        super(visibilityButton, materialBackgroundHost);
    }

    @Override
    public boolean isClipEnabled() {
        return false;
    }

    @Override
    public void setBackgroundTintList(ColorStateList colorStateList) {
        // Only a RippleDrawable takes the tint, as its ripple color; any other background falls
        // back to the base class.
        if (rippleBackground instanceof RippleDrawable) {
            ((RippleDrawable) rippleBackground).setColor(RippleUtils.convertToRippleDrawableColor(colorStateList));
        } else {
            super.setBackgroundTintList(colorStateList);
        }
    }

    /**
     * Elevation is set at once (duration 0), and translationZ moves to its value over 100 ms.
     */
    public final Animator createElevationAnimator(float elevation, float translationZ) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(this.button, "elevation", elevation).setDuration(0L)).with(ObjectAnimator.ofFloat(this.button, View.TRANSLATION_Z, translationZ).setDuration(100L));
        // An interpolator set on the AnimatorSet applies to both child animators.
        animatorSet.setInterpolator(ELEVATION_INTERPOLATOR);
        return animatorSet;
    }

    @Override
    public float getElevation() {
        return this.button.getElevation();
    }

    @Override
    public void getPadding(Rect rect) {
        if (this.backgroundHost.isCompatShadow()) {
            float radius = this.backgroundHost.getRadius();
            // Padding is sized for base elevation plus the pressed translationZ, so the inset
            // leaves room for the shadow at that height.
            float elevation = getElevation() + this.pressedTranslationZ;
            // Left and right share the horizontal padding, top and bottom the vertical one, each
            // rounded up to whole pixels.
            rect.set((int) Math.ceil(ShadowDrawableWrapper.calculateHorizontalPadding(elevation, radius, false)), (int) Math.ceil(ShadowDrawableWrapper.calculateVerticalPadding(elevation, radius, false)), (int) Math.ceil(ShadowDrawableWrapper.calculateHorizontalPadding(elevation, radius, false)), (int) Math.ceil(ShadowDrawableWrapper.calculateVerticalPadding(elevation, radius, false)));
        } else {
            rect.set(0, 0, 0, 0);
        }
    }

    @Override
    public void onPaddingReset() {
    }

    @Override
    public void updateShadow() {
        // Shadows are drawn by the platform here, so an update only needs the padding recomputed.
        updatePadding();
    }

    @Override
    public void onStateChanged(int[] state) {
        // API 21 has no working state list animator, so elevation is applied directly
        if (Build.VERSION.SDK_INT == 21) {
            // Disabled buttons drop both values to zero; enabled ones keep base elevation and take
            // pressed, then focus or hover, then zero translationZ in that order of priority.
            if (this.button.isEnabled()) {
                this.button.setElevation(this.baseElevation);
                if (this.button.isPressed()) {
                    this.button.setTranslationZ(this.pressedTranslationZ);
                } else if (this.button.isFocused() || this.button.isHovered()) {
                    this.button.setTranslationZ(this.hoverTranslationZ);
                } else {
                    this.button.setTranslationZ(0.0f);
                }
            } else {
                this.button.setElevation(0.0f);
                this.button.setTranslationZ(0.0f);
            }
        }
    }

    @Override
    public void setupStateAnimators(float elevation, float hoverTranslationZ, float pressedTranslationZ) {
        if (Build.VERSION.SDK_INT == 21) {
            // On API 21 no StateListAnimator is installed; only the drawable state is refreshed.
            this.button.refreshDrawableState();
        } else {
            StateListAnimator animator = new StateListAnimator();
            // A StateListAnimator uses the first state set that matches, so pressed wins over
            // hover and focus, and the broad ENABLED and EMPTY sets must be added last.
            animator.addState(PRESSED_ENABLED_STATE_SET, createElevationAnimator(elevation, pressedTranslationZ));
            animator.addState(HOVERED_FOCUSED_ENABLED_STATE_SET, createElevationAnimator(elevation, hoverTranslationZ));
            animator.addState(FOCUSED_ENABLED_STATE_SET, createElevationAnimator(elevation, hoverTranslationZ));
            animator.addState(HOVERED_ENABLED_STATE_SET, createElevationAnimator(elevation, hoverTranslationZ));
            ArrayList<Animator> animators = new ArrayList<>();
            animators.add(ObjectAnimator.ofFloat(this.button, "elevation", elevation).setDuration(0L));
            // On API 22 to 24 an extra 100 ms step animates translationZ to its current value
            // before the drop to zero.
            if (Build.VERSION.SDK_INT >= 22 && Build.VERSION.SDK_INT <= 24) {
                animators.add(ObjectAnimator.ofFloat(this.button, View.TRANSLATION_Z, this.button.getTranslationZ()).setDuration(100));
            }
            // For a resting enabled button, elevation is set at once and translationZ settles to 0
            // over 100 ms, the steps played one after another.
            animators.add(ObjectAnimator.ofFloat(this.button, View.TRANSLATION_Z, 0.0f).setDuration(100L));
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playSequentially(animators.toArray(new Animator[0]));
            animatorSet.setInterpolator(ELEVATION_INTERPOLATOR);
            animator.addState(ENABLED_STATE_SET, animatorSet);
            // The empty state set covers a disabled button, taking elevation and translationZ to
            // zero.
            animator.addState(EMPTY_STATE_SET, createElevationAnimator(0.0f, 0.0f));
            this.button.setStateListAnimator(animator);
        }
        // Compat padding depends on the elevation values, so it is recomputed after they change.
        if (this.backgroundHost.isCompatShadow()) {
            updatePadding();
        }
    }

    @Override
    public void setBackgroundPadding(Rect rect) {
        if (this.backgroundHost.isCompatShadow()) {
            // The inset reserves the computed padding around the ripple so the compat shadow has
            // room.
            this.insetDrawable = new InsetDrawable(this.rippleBackground, rect.left, rect.top, rect.right, rect.bottom);
            this.backgroundHost.setBackgroundDrawable(this.insetDrawable);
            return;
        }
        this.backgroundHost.setBackgroundDrawable(this.rippleBackground);
    }
}
