/*
 * Robolectric tests for view, drawable, menu and delegate helpers in this package, each built on a
 * themed context. Views are measured and laid out at exact sizes with layout, and the paused main
 * looper is advanced by hand with idle, so that posted layouts, animations and flings finish
 * before the asserts. Several tests put small recording hosts or reflective proxies in place of
 * real collaborators. These let a test see the calls a helper makes, or set what it gets back,
 * without building the full host.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.graphics.Insets;
import androidx.core.internal.view.SupportSubMenu;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.R;
import com.google.android.material.circularreveal.CircularRevealWidget;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LibraryCopiesTest {

    private static Context themed(int theme) {
        return new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
    }

    /**
     * Exact measure specs give the view w by h whatever its layout params say; it is then placed
     * at the origin.
     */
    private static void layout(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /**
     * Advances the paused main looper's clock by ms and runs what falls due in that time, such as
     * posted layouts and animation frames.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void scrimDrawnOverTheInsetStrips() {
        ScrimInsetsFrameLayout v = new ScrimInsetsFrameLayout(themed(R.style.Theme_MaterialComponents_Light), null);
        List<Rect> drawn = new ArrayList<>();
        // This drawable records the bounds of each draw call instead of painting, so the test sees
        // every strip the scrim draws.
        v.insetForeground = new ColorDrawable(0x80000000) {
            @Override
            public void draw(Canvas canvas) {
                drawn.add(new Rect(getBounds()));
            }
        };
        // The insets are left 10, top 50, right 0 and bottom 30.
        ViewCompat.dispatchApplyWindowInsets(v, new WindowInsetsCompat.Builder()
                .setSystemWindowInsets(Insets.of(10, 50, 0, 30)).build());
        // Applying nonzero insets turns drawing on for the layout.
        assertFalse(v.willNotDraw());
        layout(v, 200, 400);
        v.draw(new Canvas(Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888)));
        // The order is top, bottom, left, right. Top is 0..50 and bottom is 400-30 = 370..400; the
        // sides fill the 50..370 band between them. The right strip at x 200 has zero width and is
        // still drawn.
        assertEquals(Arrays.asList(new Rect(0, 0, 200, 50), new Rect(0, 370, 200, 400),
                new Rect(0, 50, 10, 370), new Rect(200, 50, 200, 370)), drawn);
    }

    /**
     * The header can be dragged or flung upward by its full height: the drag limit is minus its
     * height and the scroll range is its height. finished counts completed flings.
     */
    static class HeaderBehavior extends DragFlingBehavior<View> {
        int finished;

        public int getMaxDragOffset(View v) { return -v.getHeight(); }
        public int getScrollRangeForDragFling(View v) { return v.getHeight(); }
        public int getTopBottomOffsetForScrollingSibling() { return getTopOffset(); }
        public boolean canDrag(View child) { return true; }
        public void onFlingFinished(CoordinatorLayout parent, View layout) { finished++; }

        /**
         * Clamps the offset into [min, max], moves the header there and returns old minus new.
         * Example: at 0, a request for -250 with min -200 sets -200 and returns 200.
         */
        public int setVerticalOffset(CoordinatorLayout parent, View v, int offset, int min, int max) {
            int clamped = Math.max(min, Math.min(max, offset));
            int consumed = getTopOffset() - clamped;
            setTopOffset(clamped);
            return consumed;
        }
    }

    @Test
    public void dragAndFlingMoveTheHeader() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CoordinatorLayout parent = new CoordinatorLayout(activity);
        View header = new View(parent.getContext());
        HeaderBehavior behavior = new HeaderBehavior();
        CoordinatorLayout.LayoutParams lp = new CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 200);
        lp.setBehavior(behavior);
        parent.addView(header, lp);
        activity.setContentView(parent);
        idle(10);
        // All events share down time t and come 5 ms apart, each 40 px higher. The upward speed at
        // ACTION_UP is then enough to start a fling.
        long t = SystemClock.uptimeMillis();
        int slop = ViewConfiguration.get(parent.getContext()).getScaledTouchSlop();
        int[][] moves = {{MotionEvent.ACTION_DOWN, 150}, {MotionEvent.ACTION_MOVE, 110}, {MotionEvent.ACTION_MOVE, 70},
                {MotionEvent.ACTION_UP, 30}};
        for (int i = 0; i < moves.length; i++) {
            // Checked just before ACTION_UP: the drag has moved 80 px (150 to 70), less the touch
            // slop spent before dragging began.
            if (i == 3) assertEquals(slop - 80, header.getTop());
            parent.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 5, moves[i][0], 50, moves[i][1], 0));
        }
        // Three seconds let the fling run out; it stops at -200, the full header height, and
        // reports its end once.
        idle(3000);
        assertEquals(-200, header.getTop());
        assertEquals(1, behavior.finished);
        parent.requestLayout();                               // a new layout keeps the offset
        idle(10);
        assertEquals(-200, header.getTop());
    }

    @Test
    public void popupListsTheNonActionItemsAndPerformsThePickedOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context ctx = new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_Light);
        View anchor = new View(ctx);
        activity.setContentView(anchor, new ViewGroup.LayoutParams(100, 50));
        MenuBuilder menu = new MenuBuilder(ctx);
        menu.add("act").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add("one");
        SubMenuBuilder more = (SubMenuBuilder) menu.addSubMenu("more");
        more.add("x");
        boolean[] clicked = new boolean[2];
        menu.add("two").setOnMenuItemClickListener(item -> clicked[0] = true);
        // A proxy MenuPresenter whose flagActionItems marks as action buttons exactly the items
        // that require one, here only "act". Every other call returns false, 0 or null.
        MenuPresenter actionBar = (MenuPresenter) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {MenuPresenter.class}, (p, m, args) -> {
                    if (m.getName().equals("flagActionItems")) {
                        for (MenuItemImpl i : menu.getVisibleItems()) i.setIsActionButton(i.requiresActionButton());
                        return true;
                    }
                    return m.getReturnType() == boolean.class ? false : m.getReturnType() == int.class ? 0 : null;
                });
        menu.addMenuPresenter(actionBar);
        MenuPopupHelper helper = new MenuPopupHelper(ctx, menu, anchor, false, androidx.appcompat.R.attr.popupMenuStyle);
        helper.setOnDismissListener(() -> clicked[1] = true);
        helper.show();
        MenuPopup popup = helper.getPopup();
        assertTrue(popup instanceof StandardMenuPopup);
        assertTrue(helper.isPopupShowing());
        // Three rows, one, more and two, because act has become an action item.
        assertEquals(3, popup.presenter.getAdapter().getCount());

        // Position 2 is "two": its click listener runs, and the popup is dismissed, which calls
        // the dismiss listener.
        popup.window.performItemClick(2);
        assertTrue(clicked[0]);
        assertTrue(clicked[1]);
        assertFalse(helper.isPopupShowing());

        helper.show();
        helper.getPopup().window.performItemClick(1);       // the sub menu replaces the popup
        assertFalse(helper.isPopupShowing());
        // The sub menu opens as an AlertDialog that lists its single item x.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(1, ((androidx.appcompat.app.AlertDialog) dialog).getListView().getAdapter().getCount());

        // A proxy sub menu whose getItem returns more's item; its other calls return null.
        SupportSubMenu support = (SupportSubMenu) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {SupportSubMenu.class}, (p, m, args) -> m.getName().equals("getItem") ? more.getItem() : null);
        SubMenuWrapper wrapper = new SubMenuWrapper(ctx, support);
        // The wrapper returns the same MenuItem on every call. setHeaderTitle returns the wrapper
        // itself, even though the proxy returns null.
        assertSame(wrapper.getItem(), wrapper.getItem());
        assertSame(wrapper, wrapper.setHeaderTitle("t"));

        more.setHeaderTitle("More");            // shown at a point, a menu shows its header title
        MenuPopupHelper atPoint = new MenuPopupHelper(ctx, more, anchor, false, androidx.appcompat.R.attr.popupMenuStyle);
        assertTrue(atPoint.tryShowAt(10, 20));
        assertTrue(atPoint.isPopupShowing());
        // The header title is looked up in the parent of the popup's list view.
        View prompt = (View) atPoint.getPopup().window.getListView().getParent();
        assertEquals("More", ((TextView) prompt.findViewById(android.R.id.title)).getText().toString());
    }

    @Test
    public void radioButtonTakesItsButtonTintFromAttributes() {
        Context ctx = themed(androidx.appcompat.R.style.Theme_AppCompat_Light);
        // The tint comes only from the attribute set, not from the theme.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(androidx.appcompat.R.attr.buttonTint, "#ff00ff00").build();
        AppCompatRadioButton b = new AppCompatRadioButton(ctx, attrs);
        assertEquals(0xff00ff00, b.getSupportButtonTintList().getDefaultColor());
        // Replacing the button drawable keeps the tint list that was read from the attributes.
        b.setButtonDrawable(androidx.appcompat.R.drawable.abc_btn_radio_material);
        assertNotNull(b.getButtonDrawable());
        assertEquals(0xff00ff00, b.getSupportButtonTintList().getDefaultColor());
    }

    @Test
    public void buttonBackgroundIsInsetRippleOverFillAndStroke() {
        Context ctx = themed(R.style.Theme_MaterialComponents_Light);
        TintableView v = new TintableView(ctx, null);
        v.setPadding(1, 1, 1, 1);
        // Only a left inset is given, together with a 6 px corner radius and a 2 px stroke.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.insetLeft, "4px")
                .addAttribute(R.attr.cornerRadius, "6px")
                .addAttribute(R.attr.strokeWidth, "2px")
                .addAttribute(R.attr.strokeColor, "#ff0000ff").build();
        TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.MaterialButton);
        ButtonBackgroundHelper h = new ButtonBackgroundHelper(v);
        h.loadFromAttributes(a);
        a.recycle();
        assertTrue(v.getBackground() instanceof RippleBackground);
        // Left padding is the earlier 1 plus the 4 px inset; top stays 1 because no top inset is
        // set.
        assertEquals(5, v.getPaddingLeft());
        assertEquals(1, v.getPaddingTop());
        assertNotNull(h.getRippleStrokeDrawable());
        ColorFilter filter = new PorterDuffColorFilter(0xffff0000, PorterDuff.Mode.SRC_IN);
        // A filter set on the background reaches the fill drawable inside it, as the same object.
        v.getBackground().setColorFilter(filter);
        assertSame(filter, h.getRippleFillDrawable().getColorFilter());
        // setCornerRadius also updates the radius of the stroke shape.
        h.setCornerRadius(9);
        assertEquals(9f, h.lollipopStrokeShape.getCornerRadius(), 0.01f);
    }

    @Test
    public void floatingButtonLiftsWhenPressedAndReservesShadowPadding() {
        VisibilityButton button = new VisibilityButton(themed(R.style.Theme_MaterialComponents_Light), null);
        layout(button, 56, 56);
        int[] insets = new int[4];
        Drawable[] background = new Drawable[1];
        // A host that asks for compat shadows with radius 28 and records the insets and background
        // the implementation gives it.
        LollipopButtonImpl impl = new LollipopButtonImpl(button, new MaterialBackgroundHost() {
            public boolean isCompatShadow() { return true; }
            public float getRadius() { return 28; }
            public void setInsets(int l, int t, int r, int b) { insets[0] = l; insets[1] = t; insets[2] = r; insets[3] = b; }
            public void setBackgroundDrawable(Drawable d) { background[0] = d; }
        });
        impl.rippleBackground = new RippleDrawable(ColorStateList.valueOf(0), null, null);
        impl.pressedTranslationZ = 6;
        // The asserts below show the result: while pressed, elevation is 4 and translationZ is 6;
        // after release, translationZ goes back to 0.
        impl.setupStateAnimators(4, 2, 6);
        // The compat shadow reserves padding, with more at the top than at the left.
        assertTrue(insets[0] > 0 && insets[1] > insets[0]);
        // The background handed to the host is an InsetDrawable around the ripple set above.
        assertSame(impl.rippleBackground, ((InsetDrawable) background[0]).getDrawable());
        button.setPressed(true);
        // 300 ms lets the state animator reach its end value.
        idle(300);
        assertEquals(4f, button.getElevation(), 0.01f);
        assertEquals(6f, button.getTranslationZ(), 0.01f);
        button.setPressed(false);
        idle(300);
        assertEquals(0f, button.getTranslationZ(), 0.01f);

        // A visibility change made with false as its second argument leaves the user-set
        // visibility at VISIBLE.
        button.setVisibilityInternal(View.GONE, false);
        assertEquals(View.VISIBLE, button.getUserSetVisibility());
    }

    @Test
    public void revealListenerBuildsAndDropsTheCache() {
        List<String> calls = new ArrayList<>();
        // A proxy host that records each method name called on it and returns null.
        CircularRevealWidget host = (CircularRevealWidget) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {CircularRevealWidget.class}, (p, m, args) -> {
                    calls.add(m.getName());
                    return null;
                });
        Animator.AnimatorListener l = CircularRevealAnimations.createRevealListener(host);
        l.onAnimationStart(null);
        l.onAnimationEnd(null);
        // Animation start builds the reveal cache and animation end destroys it, in that order.
        assertEquals(Arrays.asList("buildCircularRevealCache", "destroyCircularRevealCache"), calls);
        try {
            // With this host the animator cannot be built; the test expects IllegalStateException.
            CircularRevealAnimations.createRevealAnimator(host, 1, 1, 5);
            fail();
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void wrapperStopsHearingTheDrawableItReplaced() {
        int[] invalidations = new int[1];
        ColorDrawable first = new ColorDrawable(), second = new ColorDrawable();
        DrawableWrapper w = new DrawableWrapper(first);
        w.setCallback(new Drawable.Callback() {
            public void invalidateDrawable(Drawable who) { invalidations[0]++; }
            public void scheduleDrawable(Drawable who, Runnable what, long when) { }
            public void unscheduleDrawable(Drawable who, Runnable what) { }
        });
        // Replacing the drawable detaches the wrapper from the first one: its invalidation no
        // longer reaches the callback, while the second's reaches it once.
        w.setWrappedDrawable(second);
        first.invalidateSelf();
        assertEquals(0, invalidations[0]);
        second.invalidateSelf();
        assertEquals(1, invalidations[0]);
    }

    @Test
    public void delegateRegisteredFromCreateToDestroy() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // delegates is static and shared across tests, so sizes are compared with the count taken
        // before.
        int before = AppDelegate.delegates.size();
        AppDelegate d = AppDelegate.createForActivity(activity, null);
        d.onCreate(null);
        // register after onCreate adds one entry, and onDestroy removes it again.
        AppDelegate.register(d);
        assertEquals(before + 1, AppDelegate.delegates.size());
        d.onDestroy();
        assertEquals(before, AppDelegate.delegates.size());
    }
}
