/*
 * Vertical drag-and-fling behavior for a CoordinatorLayout child. onInterceptTouchEvent watches a
 * gesture and claims it once vertical movement passes touch slop. onTouchEvent then turns each
 * move into dragBy, which offsets from the subclass's current offset through setVerticalOffset,
 * and on release it flings with an OverScroller. Fling steps run in FlingRunnable, posted once per
 * animation frame, which calls scrollTo until the scroller stops and then calls onFlingFinished.
 * Both touch methods share the touch slop, active pointer, last Y, dragging flag and velocity
 * tracker.
 */
package unnamed;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

/**
 * Behavior that lets a view be dragged vertically and flung with an {@link OverScroller}.
 *
 * @param <V> View type.
 */
public abstract class DragFlingBehavior<V extends View> extends OffsetViewBehavior<V> {

    /**
     * Frame callback of the current fling; fling() removes it before starting another, so an old
     * runnable stops driving the shared scroller.
     */
    public Runnable flingRunnable;
    /**
     * Created lazily on the first fling and reused afterwards.
     */
    public OverScroller scroller;

    public boolean dragging;
    public int lastTouchY;
    /**
     * -1 means no tracked pointer; otherwise it is the id of the first pointer of a down on a
     * draggable child.
     */
    public int activePointerId = -1;
    /**
     * -1 until the first touch event reaches either touch method, which then reads it from
     * ViewConfiguration for the parent's context.
     */
    public int touchSlop = -1;
    /**
     * Non-null only from a tracked ACTION_DOWN until the following UP or CANCEL, which recycle it.
     */
    public VelocityTracker velocityTracker;

    public DragFlingBehavior() {
    }

    public DragFlingBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {

        // Same lazy read as in onInterceptTouchEvent; whichever method runs first sets it.
        if (touchSlop < 0) {
            touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }

        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                final int x = (int) ev.getX();
                final int y = (int) ev.getY();
                // A down outside the child, or one that canDrag refuses, returns false so this
                // behavior does not take the gesture.
                if (parent.isPointInChildBounds(child, x, y) && canDrag(child)) {
                    lastTouchY = y;
                    activePointerId = ev.getPointerId(0);
                    initVelocityTracker();
                } else {
                    return false;
                }
            }
            break;

            case MotionEvent.ACTION_MOVE: {
                int drag;

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                // The tracked pointer is absent from this event, for example activePointerId is -1
                // after a reset, so the move is refused.
                if (pointerIndex == -1) {
                    return false;
                }

                final int y = (int) ev.getY(pointerIndex);
                // A positive drag means the finger moved up: lastTouchY 500 and y 480 give 20.
                drag = lastTouchY - y;

                if (!dragging && Math.abs(drag) > touchSlop) {
                    dragging = true;
                    // The slop is taken off so the view does not jump: with slop 8, a first drag
                    // of 20 moves by 12, and -20 becomes -12.
                    drag = drag > 0 ? drag - touchSlop : drag + touchSlop;
                }

                if (dragging) {
                    // lastTouchY only advances while dragging, so distance below the slop keeps
                    // accumulating from the down point. The offset is bounded between
                    // getMaxDragOffset(child) and 0.
                    lastTouchY = y;
                    // Being dragged, so scroll the view
                    dragBy(parent, child, drag, getMaxDragOffset(child), 0);
                }
            }
            break;

            case MotionEvent.ACTION_UP:

                if (velocityTracker != null) {
                    // The up event is added before velocity is computed so the final movement
                    // counts; units of 1000 give pixels per second.
                    velocityTracker.addMovement(ev);
                    velocityTracker.computeCurrentVelocity(1000);
                    float yvel = velocityTracker.getYVelocity(activePointerId);

                    // Flings between -getScrollRangeForDragFling(child) and 0, then falls through to
                    // reset state as a cancel does.
                    fling(parent, child, -getScrollRangeForDragFling(child), 0, yvel);
                }
                // $FALLTHROUGH

            case MotionEvent.ACTION_CANCEL:
                // Shared reset for up and cancel. The tracker is recycled and nulled, so the
                // addMovement below is skipped for these events.
                dragging = false;
                activePointerId = -1;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }

        // Records down and move events for velocity; after a reset the tracker is null and this is
        // skipped.
        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }
        // Any event not refused above is consumed.
        return true;
    }

    /**
     * Reuses an existing tracker, so repeated downs without an up do not obtain a second one.
     */
    public final void initVelocityTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    /**
     * Flings from getTopOffset() at the given Y velocity, clamped to minY..maxY with no
     * overscroll. If the first computeScrollOffset() returns false there is nothing to animate, so
     * onFlingFinished runs at once and false is returned. Otherwise a FlingRunnable is posted and
     * true is returned.
     */
    public final boolean fling(CoordinatorLayout parent, V child, int minY, int maxY, float velocityY) {
        if (flingRunnable != null) {
            child.removeCallbacks(flingRunnable);
            flingRunnable = null;
        }

        if (scroller == null) {
            scroller = new OverScroller(child.getContext());
        }

        scroller.fling(
                0, getTopOffset(),
                0, Math.round(velocityY),
                0, 0,
                minY, maxY);

        if (scroller.computeScrollOffset()) {
            flingRunnable = new FlingRunnable(parent, child);
            ViewCompat.postOnAnimation(child, flingRunnable);
            return true;
        } else {
            onFlingFinished(parent, child);
            return false;
        }

    }

    public abstract int getMaxDragOffset(V view);

    public abstract int getScrollRangeForDragFling(V view);

    public abstract int getTopBottomOffsetForScrollingSibling();

    public abstract boolean canDrag(V child);

    public abstract void onFlingFinished(CoordinatorLayout parent, V layout);

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent ev) {

        if (touchSlop < 0) {
            touchSlop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        }

        // Keep going while we're dragging
        if (ev.getAction() == MotionEvent.ACTION_MOVE && dragging) {
            return true;
        }

        switch (ev.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                // Each new gesture starts undragged. The pointer is tracked only when the down is
                // on a draggable child; otherwise later moves stop at the activePointerId check.
                dragging = false;

                final int x = (int) ev.getX();
                final int y = (int) ev.getY();
                if (canDrag(child) && parent.isPointInChildBounds(child, x, y)) {
                    lastTouchY = y;
                    activePointerId = ev.getPointerId(0);
                    initVelocityTracker();
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {

                // No tracked pointer, for example because the down was not on a draggable child.
                if (activePointerId == -1) {
                    break;
                }

                final int pointerIndex = ev.findPointerIndex(activePointerId);
                if (pointerIndex == -1) {
                    break;
                }

                final int y = (int) ev.getY(pointerIndex);
                int yDiff = Math.abs(y - lastTouchY);
                // Unlike onTouchEvent, either direction counts here and lastTouchY jumps to y. The
                // first move in onTouchEvent then starts from that point with dragging already
                // true, so the slop is not subtracted again.
                if (yDiff > touchSlop) {
                    dragging = true;
                    lastTouchY = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {

                dragging = false;
                activePointerId = -1;
                if (velocityTracker != null) {
                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
            }
        }

        if (velocityTracker != null) {
            velocityTracker.addMovement(ev);
        }

        // Returning true takes the gesture away from the child, so the following events arrive at
        // onTouchEvent.
        return dragging;
    }

    /**
     * Subclasses apply newOffset within minOffset..maxOffset; dragBy and scrollTo pass the
     * returned value straight back.
     */
    public abstract int setVerticalOffset(CoordinatorLayout coordinatorLayout, V view, int newOffset, int minOffset, int maxOffset);

    /**
     * The new offset is getTopBottomOffsetForScrollingSibling(), the offset a drag moves from (a
     * subclass's current top offset), minus consumed. From 300 with 20 consumed, setVerticalOffset receives 280.
     */
    public final int dragBy(CoordinatorLayout coordinatorLayout, V view, int consumed, int minOffset, int maxOffset) {
        return setVerticalOffset(coordinatorLayout, view, getTopBottomOffsetForScrollingSibling() - consumed, minOffset, maxOffset);
    }

    public int scrollTo(CoordinatorLayout coordinatorLayout, V view, int offset) {
        // Unbounded limits, because during a fling the bounds come from the scroller instead.
        return setVerticalOffset(coordinatorLayout, view, offset, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * One frame step of a fling. It reads the outer behavior's scroller, so a later fling() that
     * restarts the scroller also changes what this runnable would read.
     */
    public class FlingRunnable implements Runnable {

        public final CoordinatorLayout parent;
        public final View view;

        public FlingRunnable(CoordinatorLayout parent, V layout) {
            this.parent = parent;
            this.view = layout;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void run() {
            if (view != null && scroller != null) {
                if (scroller.computeScrollOffset()) {
                    // Each frame moves the view to the scroller's current Y without clamping.
                    DragFlingBehavior.this.scrollTo(parent, (V) view, scroller.getCurrY());

                    // Post ourselves so that we run on the next animation
                    ViewCompat.postOnAnimation(view, this);
                } else {
                    // The scroller reports no further movement, so the runnable is not reposted.
                    onFlingFinished(parent, (V) view);
                }
            }
        }
    }

}
