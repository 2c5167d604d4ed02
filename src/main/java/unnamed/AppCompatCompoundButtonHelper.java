package unnamed;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.appcompat.R;
import androidx.appcompat.widget.DrawableUtils;

/**
 * Loads a compound button's drawable and button tint from its attributes. The tint is kept by the
 * button itself, which applies it to every button drawable it is given.
 */
public class AppCompatCompoundButtonHelper {
    public final CompoundButton view;

    public AppCompatCompoundButtonHelper(CompoundButton view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.CompoundButton, defStyleAttr, 0);
        try {
            // A resource id of 0 means the attribute is absent, so the button keeps the drawable
            // it already has.
            int resId = a.getResourceId(R.styleable.CompoundButton_buttonCompat, 0);
            if (resId != 0) {
                view.setButtonDrawable(ColorStateListLoader.loadDrawable(view.getContext(), resId));
            }
            if (a.hasValue(R.styleable.CompoundButton_buttonTint)) {
                setSupportButtonTintList(a.getColorStateList(R.styleable.CompoundButton_buttonTint));
            }
            if (a.hasValue(R.styleable.CompoundButton_buttonTintMode)) {
                // The default mode is null, so a mode value that parseTintMode does not recognise
                // hands null to setButtonTintMode.
                setSupportButtonTintMode(DrawableUtils.parseTintMode(a.getInt(R.styleable.CompoundButton_buttonTintMode, -1), null));
            }
        } finally {
            // Recycled in finally, so the TypedArray is returned even if loading the drawable or a
            // tint throws.
            a.recycle();
        }
    }

    /**
     * Returns the value it is given, so the button's own left padding is used as is.
     */
    public int getCompoundPaddingLeft(int superValue) {
        return superValue;
    }

    public ColorStateList getSupportButtonTintList() {
        return view.getButtonTintList();
    }

    public PorterDuff.Mode getSupportButtonTintMode() {
        return view.getButtonTintMode();
    }

    public void setSupportButtonTintList(ColorStateList tint) {
        view.setButtonTintList(tint);
    }

    public void setSupportButtonTintMode(PorterDuff.Mode mode) {
        view.setButtonTintMode(mode);
    }

    public void onSetButtonDrawable() {
        // CompoundButton.setButtonDrawable has already tinted the new drawable.
    }
}
