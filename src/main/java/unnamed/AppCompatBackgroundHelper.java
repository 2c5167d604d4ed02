package unnamed;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.R;
import androidx.appcompat.widget.DrawableUtils;

/**
 * Loads a view's background tint from its attributes. The view keeps the tint and applies it to
 * each background it is given and on each state change.
 */
public class AppCompatBackgroundHelper {
    public final View view;

    public AppCompatBackgroundHelper(View view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        // The default style resource is 0, so values come only from the attributes and from the
        // style that defStyleAttr names in the theme.
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.ViewBackgroundHelper, defStyleAttr, 0);
        try {
            if (a.hasValue(R.styleable.ViewBackgroundHelper_backgroundTint)) {
                setSupportBackgroundTintList(a.getColorStateList(R.styleable.ViewBackgroundHelper_backgroundTint));
            }
            if (a.hasValue(R.styleable.ViewBackgroundHelper_backgroundTintMode)) {
                // parseTintMode gets null as its default, so a mode value it does not recognise
                // passes null to setBackgroundTintMode.
                setSupportBackgroundTintMode(DrawableUtils.parseTintMode(a.getInt(R.styleable.ViewBackgroundHelper_backgroundTintMode, -1), null));
            }
        } finally {
            // recycle runs in finally, so the TypedArray is returned even when reading a value
            // throws.
            a.recycle();
        }
    }

    public void applySupportBackgroundTint() {
        // View.drawableStateChanged updates the tinted background itself.
    }

    public ColorStateList getSupportBackgroundTintList() {
        return view.getBackgroundTintList();
    }

    public PorterDuff.Mode getSupportBackgroundTintMode() {
        return view.getBackgroundTintMode();
    }

    public void setSupportBackgroundTintList(ColorStateList tint) {
        view.setBackgroundTintList(tint);
    }

    public void setSupportBackgroundTintMode(PorterDuff.Mode mode) {
        view.setBackgroundTintMode(mode);
    }

    public void onSetBackgroundDrawable(Drawable background) {
        // View.setBackground has already tinted the new background.
    }

    public void onSetBackgroundResource(int resId) {
    }
}
