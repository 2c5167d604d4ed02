/*
 * A FrameLayout that paints insetForeground over the strips covered by system window insets. The
 * insets listener stores those insets, turns drawing on only when insets exist and a foreground is
 * set, and then consumes the insets. draw paints the top, bottom, left and right strips after the
 * normal drawing. The drawable's callback is tied to this view only while it is attached.
 */
package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;
import com.google.android.material.internal.ThemeEnforcement;

public class ScrimInsetsFrameLayout extends FrameLayout {
	public Drawable insetForeground;

	public Rect insets;
	public Rect tempBounds = new Rect();

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = ThemeEnforcement.obtainStyledAttributes(
				context, attrs, R.styleable.ScrimInsetsFrameLayout, defStyle,
				R.style.Widget_Design_ScrimInsetsFrameLayout);
		insetForeground = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		a.recycle();

		// Drawing stays off until the insets listener runs and finds both insets and a foreground.
		setWillNotDraw(true);

		ViewCompat.setOnApplyWindowInsetsListener(this, new androidx.core.view.OnApplyWindowInsetsListener() {
			 @Override
			 public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
			 // The rectangle is created on the first dispatch. Until then insets is null, and draw
			 // skips the strips.
			 if (ScrimInsetsFrameLayout.this.insets == null) {
			 ScrimInsetsFrameLayout.this.insets = new Rect();
			 }
			 ScrimInsetsFrameLayout.this.insets.set(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
			 insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
			 // Subclass hook. It runs after insets is updated and before the will-not-draw
			 // decision.
			 onInsetsChanged(insets);
			 setWillNotDraw(!insets.hasSystemWindowInsets() ||insetForeground == null);
			 ViewCompat.postInvalidateOnAnimation(ScrimInsetsFrameLayout.this);
			 // Consuming the system window insets means this view's children get them as already
			 // consumed.
			 return insets.consumeSystemWindowInsets();
			 }
			
			 });
	}

	public void onInsetsChanged(WindowInsetsCompat insets) {
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		int width = getWidth();
		int height = getHeight();
		// The width and height are the whole view. tempBounds is one rectangle, reset before each
		// strip is drawn.
		if (this.insets != null && insetForeground != null) {
			int saveCount = canvas.save();
			// Shifting by the scroll offset keeps the strips fixed to the visible area when the
			// content is scrolled.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			tempBounds.set(0, 0, width, insets.top);
			insetForeground.setBounds(tempBounds);
			insetForeground.draw(canvas);

			// Bottom
			tempBounds.set(0, height - insets.bottom, width, height);
			insetForeground.setBounds(tempBounds);
			insetForeground.draw(canvas);

			// Left
			tempBounds.set(0, insets.top, insets.left, height
					- insets.bottom);
			insetForeground.setBounds(tempBounds);
			insetForeground.draw(canvas);

			// Right
			tempBounds.set(width - insets.right, insets.top, width, height
					- insets.bottom);
			insetForeground.setBounds(tempBounds);
			insetForeground.draw(canvas);

			canvas.restoreToCount(saveCount);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// With this view as the drawable's callback, changes to the drawable redraw this view.
		// Detaching clears it.
		if (insetForeground != null)
			insetForeground.setCallback(this);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (insetForeground != null)
			insetForeground.setCallback(null);
	}

}
