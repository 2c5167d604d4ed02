/*
 * Owns one popup at a time for a menu and an anchor view. getPopup builds it on first use,
 * choosing a cascading popup when the display's smaller side reaches a dimension resource and a
 * standard one otherwise, and copies in the stored anchor, callback, icon flag and gravity. The
 * show methods go through getPopup and show it either at the anchor or at a point with offsets and
 * an epicenter. On dismissal, the internal listener drops the reference so the next show builds a
 * new popup, then calls the caller's listener. The icon flag and presenter callback reach a live
 * popup at once, while gravity and anchor changes only reach the next popup built.
 */
package unnamed;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

import androidx.appcompat.R;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;

/**
 * Presents a menu as a popup anchored to another view.
 */
public class MenuPopupHelper {
  
  public final Context context;
  public final MenuBuilder menu;
  public final boolean overflowOnly;
  public View anchorView;
  public final int defStyleAttr;
  public final int defStyleRes;
  public MenuPopup popup;
  public int gravity = Gravity.START;
  public MenuPresenter.Callback presenterCallback;
  public boolean forceShowIcon;
  
  /**
   * Registered on every popup built here. Without it, the popup field would keep pointing at a
   * dismissed popup and getPopup would keep returning that popup.
   */
  public final PopupWindow.OnDismissListener internalDismissListener =
      new PopupWindow.OnDismissListener() {
        
        @Override public void onDismiss() {
          onPopupDismissed();  
        }
      };
    
  public PopupWindow.OnDismissListener dismissListener;

  public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView,
      boolean overflowOnly, 
      int defStyleAttr) {
    this(context, menu, anchorView, overflowOnly, defStyleAttr, 0);
  }
 
  public MenuPopupHelper(Context context, MenuBuilder menu, View anchorView, 
      boolean overflowOnly,
      int defStyleAttr, 
      int defStyleResource) {
    this.context = context;
    this.menu = menu;
    this.anchorView = anchorView;
    this.overflowOnly = overflowOnly;
    this.defStyleAttr = defStyleAttr;
    this.defStyleRes = defStyleResource;
  }
 
  public final MenuPopup createPopup() {
    WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    Point displaySize = new Point();
    
    // On API 17 and above getRealSize gives the full display size, and older levels fall back to
    // getSize.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealSize(displaySize);
    }
    else {
      display.getSize(displaySize);
    }
    
    // The smaller side is used so the choice does not change with rotation. For example, a 1080 by
    // 1920 display gives 1080 either way, which is compared against
    // abc_cascading_menus_min_smallest_width in pixels.
    int smallestWidth = Math.min(displaySize.x, displaySize.y);

    final MenuPopup mPopup;
    if (smallestWidth >= context.getResources().getDimensionPixelSize(R.dimen.abc_cascading_menus_min_smallest_width)) {
      mPopup = new CascadingMenuPopup(
          context, anchorView, defStyleAttr, defStyleRes, overflowOnly);
    } else {
      mPopup = new StandardMenuPopup(
          context, menu, anchorView, defStyleAttr, defStyleRes, overflowOnly);
    }
    mPopup.addMenu(menu);
    mPopup.setOnDismissListener(internalDismissListener);

    // Set the popup's anchor view
    mPopup.setAnchorView(anchorView);
    mPopup.setCallback(presenterCallback);

    mPopup.setForceShowIcon(forceShowIcon);

    mPopup.setGravity(gravity);

    return mPopup;
  }
 
  public void dismiss() {
    if (isPopupShowing()) {
      popup.dismiss();
    }
  }
 
  public MenuPopup getPopup() {
    // Lazy creation: after a dismissal, onPopupDismissed has set popup to null, so this builds a
    // fresh popup.
    if (popup == null) {
      popup = createPopup();
    }
    return popup;
  }

  public boolean isPopupShowing() {
    return popup != null && popup.isShowing();
  }
  
  public void onPopupDismissed() {
    // Clear the popup reference
    popup = null;

    if (dismissListener != null) {
      dismissListener.onDismiss();
    }
  }
  
  public void setAnchorView(View anchor) {
    anchorView = anchor;
  }
 
  public void setForceShowIcon(boolean forceShowIcon) {
    this.forceShowIcon = forceShowIcon;
    if (popup != null) {
      popup.setForceShowIcon(forceShowIcon);
    }
  }
  
  public void setGravity(final int gravity) {
    // Only stored. A popup that already exists keeps its gravity until it is dismissed and
    // rebuilt.
    this.gravity = gravity;
  }

  public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
    dismissListener = listener;
  }
  
  public void setPresenterCallback(MenuPresenter.Callback callback) {
    presenterCallback = callback;
    if (popup != null) {
      popup.setCallback(callback);
    }
  }
  
  public void show() {
    // Turns a false result from tryShowAtAnchor, which happens only when there is no anchor view,
    // into an IllegalStateException.
    if (!tryShowAtAnchor()) {
      throw new IllegalStateException("MenuPopupHelper cannot be used without an anchor");
    }
  }

  public final void showAt(int x, int y, boolean useOffsets, boolean showTitle) {
    MenuPopup mPopup = getPopup();
    mPopup.setShowTitle(showTitle);
    
    if (useOffsets) {
      // Gravity is resolved against the anchor's layout direction, so START in a right-to-left
      // layout counts as RIGHT. In that case x moves left by the anchor width; for example, x of
      // 100 with a 300-pixel anchor gives -200.
      if ((GravityCompat.getAbsoluteGravity(gravity, ViewCompat.getLayoutDirection(anchorView))
          & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
        x -= anchorView.getWidth();
      }
      
      mPopup.setHorizontalOffset(x);
      mPopup.setVerticalOffset(y);
      
      final float density = context.getResources().getDisplayMetrics().density;
      // Half of 48 density-independent pixels. At density 2.0 this is 48, so the epicenter is a
      // 96-pixel square centred on the adjusted x and y.
      final int halfTouchSlop = (int) (48 * density / 2);
      final Rect epicentre = new Rect(
          x - halfTouchSlop, y - halfTouchSlop, x + halfTouchSlop, y + halfTouchSlop);
      mPopup.setEpicenterBounds(epicentre);
    }

    mPopup.show();
  }

  public boolean tryShowAtAnchor() {
    // A popup that is already showing is left as it is and counts as success. The method returns
    // false only when there is no anchor view.
    if (isPopupShowing()) {
      return true;
    }
    
    if (anchorView == null) {
      return false;
    }
    
    showAt(0, 0, false, false);
    return true;
  }

  public boolean tryShowAt(int x, int y) {
    if (isPopupShowing()) {
      return true;
    }
    
    if (anchorView == null) {
      return false;
    }
     
    // Unlike tryShowAtAnchor, this applies the offsets and shows the menu title.
    showAt(x, y, true, true);
    return true;
  }
}
