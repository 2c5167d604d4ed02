/*
 * Holds a view shifted from its captured layout position by stored top and left offsets.
 * captureLayout records that position and reapplies the offsets, and each setter reapplies them
 * only when its value changes, returning whether it did.
 */
package unnamed;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * Helper for applying top and left offsets to a {@link View}.
 */
public class ViewOffsetHelper {

	public final View view;

	public int layoutTop;
	public int layoutLeft;
	public int topOffset;
	public int leftOffset;

	public ViewOffsetHelper(View view) {
		this.view = view;
	}

	public int getTopOffset() {
		return topOffset;
	}

	public void captureLayout() {
		layoutTop = view.getTop();
		layoutLeft = view.getLeft();
		applyOffsets();
	}
	
	public boolean setLeftOffset(int leftOffset) {
		if (this.leftOffset != leftOffset) {
			this.leftOffset = leftOffset;
			applyOffsets();
			return true;
		}
		return false;
	}
	
	public boolean setTopOffset(int topOffset) {
		if (this.topOffset != topOffset) {
			this.topOffset = topOffset;
			applyOffsets();
			return true;
		}
		return false;
	}

	public final void applyOffsets() {
		// Moves the view only by the gap between the wanted and current shift. For example, with
		// layoutTop 100, a current top of 110 and topOffset 20, it moves 10 more, to 120.
		ViewCompat.offsetTopAndBottom(view, topOffset - (view.getTop() - layoutTop));
		ViewCompat.offsetLeftAndRight(view, leftOffset - (view.getLeft() - layoutLeft));
	}
}
