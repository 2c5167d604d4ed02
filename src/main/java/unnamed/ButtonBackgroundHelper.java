/*
 * Builds and maintains a rounded button background from styled attributes: a fill, an optional
 * stroke and a ripple, all shrunk by per-side insets. loadFromAttributes must run first. It reads
 * the attributes, builds the Lollipop (API 21+) or the legacy drawable tree, installs it on the
 * view and then adjusts the padding. Later setters change the shapes stored in the fields, and do
 * nothing to drawables before a tree has been built. On the legacy tree there is no stroke layer,
 * and drawStroke paints the outline with strokePaint instead.
 */
package unnamed;

import android.annotation.TargetApi;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ViewUtils;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.ripple.RippleUtils;

public class ButtonBackgroundHelper {
    /**
     * Fixed when the class loads; loadFromAttributes uses it to fill only one of the two groups of
     * shape fields.
     */
    public static final boolean isLollipop = (android.os.Build.VERSION.SDK_INT >= 21);
    public final TintableView view;
    public ColorStateList backgroundTint;
    public PorterDuff.Mode backgroundTintMode;
    public ColorStateList strokeColor;
    public ColorStateList rippleColor;
    /**
     * In pixels; zero or less means drawStroke draws nothing.
     */
    public int strokeWidth;
    /**
     * Inset values in pixels, used by insetDrawable, updateMaskBounds and drawStroke, and added to
     * the view padding in loadFromAttributes.
     */
    public int insetLeft;
    public int insetTop;
    public int insetRight;
    public int insetBottom;
    public int cornerRadius;
    /**
     * The colour is resolved from strokeColor against the view's drawable state when strokeColor
     * is set, not at draw time.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Scratch rectangles reused by drawStroke, so drawing allocates nothing.
     */
    public final Rect bounds = new Rect();
    public final RectF strokeBounds = new RectF();
    // Lollipop+
    public GradientDrawable lollipopFillShape;
    public GradientDrawable lollipopStrokeShape;
    /**
     * Ripple mask shape; its bounds come from updateMaskBounds.
     */
    public GradientDrawable lollipopRippleShape;
    // Pre-Lollipop
    public GradientDrawable legacyFillShape;
    public GradientDrawable legacyRippleShape;
    /**
     * DrawableCompat wrappers around the legacy shapes; tint lists and modes are set on these
     * wrappers, not on the raw shapes.
     */
    public Drawable legacyFillDrawable;
    public Drawable legacyRippleDrawable;
    /**
     * Set by applySupportBackgroundTint and never cleared here.
     */
    public boolean tintApplied = false;

    public ButtonBackgroundHelper(TintableView view) {
        this.view = view;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public ColorStateList getRippleColor() {
        return rippleColor;
    }

    public ColorStateList getStrokeColor() {
        return strokeColor;
    }

    public int getStrokeWidth() {
        return strokeWidth;
    }

    public ColorStateList getBackgroundTintList() {
        return backgroundTint;
    }

    public PorterDuff.Mode getBackgroundTintMode() {
        return backgroundTintMode;
    }

    public boolean isTintApplied() {
        return tintApplied;
    }

    /**
     * Puts a white fill tinted by backgroundTint under a white shape tinted by rippleColor, inside
     * an InsetDrawable; with the default SRC_IN mode a non-null tint replaces the white.
     */
    public final Drawable createLegacyBackground() {
        legacyFillShape = new GradientDrawable();
        legacyFillShape.setCornerRadius(cornerRadius + 1e-5f);
        legacyFillShape.setColor(Color.WHITE);
        legacyFillDrawable = DrawableCompat.wrap(legacyFillShape);
        DrawableCompat.setTintList(legacyFillDrawable, backgroundTint);
        // A null mode leaves the wrapper's default tint mode in place.
        if (backgroundTintMode != null) {
            DrawableCompat.setTintMode(legacyFillDrawable, backgroundTintMode);
        }
        legacyRippleShape = new GradientDrawable();
        legacyRippleShape.setCornerRadius(cornerRadius + 1e-5f);
        legacyRippleShape.setColor(Color.WHITE);
        legacyRippleDrawable = DrawableCompat.wrap(legacyRippleShape);
        DrawableCompat.setTintList(legacyRippleDrawable, rippleColor);
        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                legacyFillDrawable,
                legacyRippleDrawable}
        );
        return insetDrawable(layers);
    }

    /**
     * Each call replaces all three Lollipop shape fields, so references obtained earlier point at
     * drawables that are no longer installed.
     */
    @TargetApi(21)
    public final Drawable createLollipopBackground() {
        lollipopFillShape = new GradientDrawable();
        lollipopFillShape.setCornerRadius(cornerRadius + 1e-5f);
        lollipopFillShape.setColor(Color.WHITE);

        // Must follow the assignment of lollipopFillShape, because applyBackgroundTint does
        // nothing while that field is null.
        applyBackgroundTint();

        lollipopStrokeShape = new GradientDrawable();
        lollipopStrokeShape.setCornerRadius(cornerRadius + 1e-5f);
        // The transparent body means only the outline of this layer shows over the fill.
        lollipopStrokeShape.setColor(Color.TRANSPARENT);
        lollipopStrokeShape.setStroke(strokeWidth, strokeColor);

        LayerDrawable layers = new LayerDrawable(new Drawable[]{
                lollipopFillShape,
                lollipopStrokeShape}
        );
        InsetDrawable internalBackground = insetDrawable(layers);

        lollipopRippleShape = new GradientDrawable();
        lollipopRippleShape.setCornerRadius(cornerRadius + 1e-5f);
        lollipopRippleShape.setColor(Color.WHITE);

        // The ripple colour is converted by RippleUtils first; the inset content and the mask are
        // passed separately.
        return new RippleBackground(
                RippleUtils.convertToRippleDrawableColor(rippleColor),
                internalBackground,
                lollipopRippleShape);
    }

    public void drawStroke(Canvas canvas) {
        if (canvas == null || strokeColor == null || strokeWidth <= 0) {
            return;
        }

        bounds.set(view.getBackground().getBounds());

        // A stroke is centred on its path, so the rectangle is pulled in by half the width.
        // Example: bounds 0,0,100,40, strokeWidth 4, left and right insets 6 give 8,2,92,38, and
        // the left line covers pixels 6 to 10.
        strokeBounds.set(
                bounds.left + (strokeWidth / 2f) + insetLeft,
                bounds.top + (strokeWidth / 2f) + insetTop,
                bounds.right - (strokeWidth / 2f) - insetRight,
                bounds.bottom - (strokeWidth / 2f) - insetBottom
        );

        // The radius shrinks by the same half width so the outer edge of the stroke keeps
        // cornerRadius; for example, cornerRadius 8 with strokeWidth 4 draws at 6.
        final float radius = cornerRadius - (strokeWidth / 2f);
        canvas.drawRoundRect(strokeBounds, radius, radius, strokePaint);
    }

    /**
     * Absent dimensions read as 0, which means no insets, square corners and no stroke. An absent
     * tint mode is read as -1 and falls back to SRC_IN.
     */
    public void loadFromAttributes(TypedArray a) {
        insetLeft = a.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetLeft, 0);
        insetRight = a.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetRight, 0);
        insetTop = a.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetTop, 0);
        insetBottom = a.getDimensionPixelOffset(R.styleable.MaterialButton_android_insetBottom, 0);
        cornerRadius = a.getDimensionPixelSize(R.styleable.MaterialButton_cornerRadius, 0);
        strokeWidth = a.getDimensionPixelSize(R.styleable.MaterialButton_strokeWidth, 0);
        backgroundTintMode = ViewUtils.parseTintMode(
                a.getInt(R.styleable.MaterialButton_backgroundTintMode, -1),
                PorterDuff.Mode.SRC_IN);
        backgroundTint = MaterialResources.getColorStateList(view.getContext(), a, R.styleable.MaterialButton_backgroundTint);
        strokeColor = MaterialResources.getColorStateList(view.getContext(), a, R.styleable.MaterialButton_strokeColor);
        rippleColor = MaterialResources.getColorStateList(view.getContext(), a, R.styleable.MaterialButton_rippleColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidth);
        strokePaint.setColor(strokeColor != null
                ? strokeColor.getColorForState(view.getDrawableState(), 0)
                : 0);

        // The padding is read before the new background is installed, so the values written below
        // are the original padding plus the insets. For example, a start padding of 16 with
        // insetLeft 6 becomes 22.
        final int paddingStart = ViewCompat.getPaddingStart(view);
        final int paddingTop = view.getPaddingTop();
        final int paddingEnd = ViewCompat.getPaddingEnd(view);
        final int paddingBottom = view.getPaddingBottom();

        view.setInternalBackground(isLollipop
                ? createLollipopBackground()
                : createLegacyBackground());

        ViewCompat.setPaddingRelative(view,
                paddingStart + insetLeft,
                paddingTop + insetTop,
                paddingEnd + insetRight,
                paddingBottom + insetBottom);
    }

    /**
     * Sets a solid colour on the fill of the active tree. Any tint is still applied over this
     * colour, and a later rebuild by updateInternalBackground creates a fresh white fill.
     */
    public void setBackgroundColor(int color) {
        if (isLollipop && lollipopFillShape != null) {
            lollipopFillShape.setColor(color);
        } else if (!isLollipop && legacyFillShape != null) {
            legacyFillShape.setColor(color);
        }
    }

    /**
     * Hands the current tint list and mode to the view's own support tinting and records that this
     * was done.
     */
    public void applySupportBackgroundTint() {
        tintApplied = true;
        view.setSupportBackgroundTintList(backgroundTint);
        view.setSupportBackgroundTintMode(backgroundTintMode);
    }

    public void setCornerRadius(int radius) {
        if (cornerRadius == radius) {
            return;
        }

        cornerRadius = radius;

        if (isLollipop && lollipopFillShape != null && lollipopStrokeShape != null && lollipopRippleShape != null) {
            // On API 21 exactly, the fill and stroke shapes are also found by walking the
            // installed background and are updated there.
            if (Build.VERSION.SDK_INT == 21) {
                getRippleFillDrawable().setCornerRadius(radius + 1e-5f);
                getRippleStrokeDrawable().setCornerRadius(radius + 1e-5f);
            }
            lollipopFillShape.setCornerRadius(radius + 1e-5f);
            lollipopStrokeShape.setCornerRadius(radius + 1e-5f);
            lollipopRippleShape.setCornerRadius(radius + 1e-5f);
        } else if (!isLollipop && legacyFillShape != null && legacyRippleShape != null) {
            legacyFillShape.setCornerRadius(radius + 1e-5f);
            legacyRippleShape.setCornerRadius(radius + 1e-5f);
            // Only the legacy path invalidates, so that drawStroke repaints with the new radius.
            view.invalidate();
        }
    }

    public void setRippleColor(ColorStateList color) {
        // Compares by reference, so an equal but distinct list still triggers the update.
        if (rippleColor == color) {
            return;
        }

        rippleColor = color;

        // On Lollipop, the colour is applied only if the view currently holds a RippleDrawable.
        if (isLollipop && view.getBackground() instanceof RippleDrawable) {
            ((RippleDrawable) view.getBackground()).setColor(color);
        } else if (!isLollipop && legacyRippleDrawable != null) {
            DrawableCompat.setTintList(legacyRippleDrawable, color);
        }
    }

    /**
     * Updates the paint for drawStroke, then rebuilds the tree or invalidates the view; a null
     * colour paints with colour 0.
     */
    public void setStrokeColor(ColorStateList color) {
        if (strokeColor != color) {
            strokeColor = color;
            strokePaint.setColor(color != null
                    ? color.getColorForState(view.getDrawableState(), 0)
                    : 0);
            updateInternalBackground();
        }
    }

    /**
     * The Lollipop tree is rebuilt so that its stroke shape takes the new width.
     */
    public void setStrokeWidth(int width) {
        if (strokeWidth != width) {
            strokeWidth = width;
            strokePaint.setStrokeWidth(width);
            updateInternalBackground();
        }
    }

    public void setBackgroundTintList(ColorStateList tint) {
        if (backgroundTint == tint) {
            return;
        }
        backgroundTint = tint;
        // Lollipop tints the fill shape directly; legacy tints the wrapper, and only once one
        // exists.
        if (isLollipop) {
            applyBackgroundTint();
        } else if (legacyFillDrawable != null) {
            DrawableCompat.setTintList(legacyFillDrawable, tint);
        }
    }

    public void setBackgroundTintMode(PorterDuff.Mode mode) {
        if (backgroundTintMode == mode) {
            return;
        }
        backgroundTintMode = mode;
        if (isLollipop) {
            applyBackgroundTint();
        } else if (legacyFillDrawable != null && mode != null) {
            DrawableCompat.setTintMode(legacyFillDrawable, mode);
        }
    }

    /**
     * Casts the background to RippleDrawable, takes its layer 0 as InsetDrawable, then the inner
     * LayerDrawable, and returns that drawable's layer 0. Any other structure makes a cast throw
     * ClassCastException.
     */
    public final GradientDrawable getRippleFillDrawable() {
        return isLollipop && view.getBackground() != null
                ? (GradientDrawable) ((LayerDrawable) ((InsetDrawable) ((RippleDrawable) view.getBackground()).getDrawable(0)).getDrawable()).getDrawable(0)
                : null;
    }

    /**
     * Same walk as getRippleFillDrawable, but returns layer 1.
     */
    public final GradientDrawable getRippleStrokeDrawable() {
        return isLollipop && view.getBackground() != null
                ? (GradientDrawable) ((LayerDrawable) ((InsetDrawable) ((RippleDrawable) view.getBackground()).getDrawable(0)).getDrawable()).getDrawable(1)
                : null;
    }

    /**
     * Height comes before width. Example: width 100, height 40 and insets 6,0,6,0 give 6,0,94,40,
     * which matches the inset content.
     */
    public void updateMaskBounds(int height, int width) {
        if (lollipopRippleShape != null) {
            lollipopRippleShape.setBounds(insetLeft, insetTop, width - insetRight, height - insetBottom);
        }
    }

    /**
     * On Lollipop, rebuilds only if a tree was built before; on legacy the stroke comes from
     * drawStroke, so a redraw is enough.
     */
    public final void updateInternalBackground() {
        if (isLollipop && lollipopStrokeShape != null) {
            view.setInternalBackground(createLollipopBackground());
        } else if (!isLollipop) {
            view.invalidate();
        }
    }

    /**
     * A null mode keeps the shape's existing tint mode.
     */
    public final void applyBackgroundTint() {
        if (lollipopFillShape != null) {
            DrawableCompat.setTintList(lollipopFillShape, backgroundTint);
            if (backgroundTintMode != null) {
                DrawableCompat.setTintMode(lollipopFillShape, backgroundTintMode);
            }
        }
    }

    /**
     * Reads the inset fields at call time, so inset changes made later do not affect a drawable
     * that is already built.
     */
    public final InsetDrawable insetDrawable(Drawable drawable) {
        return new InsetDrawable(
                drawable,
                insetLeft,
                insetTop,
                insetRight,
                insetBottom);
    }
}
