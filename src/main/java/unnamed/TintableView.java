/*
 * A button whose background is set through setInternalBackground(), which passes the drawable
 * straight to AppCompatButton's setBackgroundDrawable.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button whose background a {@link ButtonBackgroundHelper} builds and sets.
 */
public class TintableView extends AppCompatButton {

    public TintableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInternalBackground(Drawable background) {
        super.setBackgroundDrawable(background);
    }
}
