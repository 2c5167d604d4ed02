package unnamed;

import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.widget.DrawableUtils;

/**
 * Loads a text view's compound drawable tint from its attributes; the view keeps and applies it.
 */
public class AppCompatTextHelper {
    public final TextView view;

    public AppCompatTextHelper(TextView view) {
        this.view = view;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        TypedArray a = view.getContext().obtainStyledAttributes(attrs, R.styleable.AppCompatTextView, defStyleAttr, 0);
        try {
            // Each setter is guarded by hasValue, so attributes missing from both the layout and
            // the style leave the view's current tint as it is.
            if (a.hasValue(R.styleable.AppCompatTextView_drawableTint)) {
                view.setCompoundDrawableTintList(a.getColorStateList(R.styleable.AppCompatTextView_drawableTint));
            }
            if (a.hasValue(R.styleable.AppCompatTextView_drawableTintMode)) {
                view.setCompoundDrawableTintMode(DrawableUtils.parseTintMode(a.getInt(R.styleable.AppCompatTextView_drawableTintMode, -1), null));
            }
        } finally {
            a.recycle();
        }
    }

    public void applyCompoundDrawablesTints() {
        // TextView.drawableStateChanged updates the tinted compound drawables itself.
    }
}
