/*
 * Wraps a modal ListPopupWindow anchored to a view, with a ListMenuPresenter that supplies the
 * list adapter and also handles item clicks. addMenu must come first, because setForceShowIcon,
 * show and onDismiss read menu without a null check. When the window closes, onDismiss closes the
 * menu. When the presenter reports this menu closed, onCloseMenu dismisses the window and passes
 * the event on to the caller's callback.
 */
package unnamed;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.R;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.widget.ListPopupWindow;

/**
 * Drop-down list of a menu's items under an anchor view. Picking an item performs it, which
 * closes the menu and the popup; a sub menu opens in a {@link SubMenuDialogHelper}.
 */
public class MenuPopup implements PopupWindow.OnDismissListener, MenuPresenter.Callback {
    public final Context context;
    public final ListPopupWindow window;
    public final ListMenuPresenter presenter;
    public MenuBuilder menu;
    public MenuPresenter.Callback callback;
    public PopupWindow.OnDismissListener dismissListener;
    public boolean showTitle;

    public MenuPopup(Context context, View anchor, int defStyleAttr, int defStyleRes, boolean overflowOnly) {
        this.context = context;
        window = new ListPopupWindow(context, null, defStyleAttr, defStyleRes);
        window.setAnchorView(anchor);
        // Modal, so the popup takes focus and key input goes to the list.
        window.setModal(true);
        window.setOnDismissListener(this);
        presenter = new ListMenuPresenter(context, R.layout.abc_popup_menu_item_layout);
        // Presenter events come back to this object, which filters them before the caller's
        // callback sees them.
        presenter.setCallback(this);
        window.setOnItemClickListener(presenter);
    }

    public void addMenu(MenuBuilder menu) {
        this.menu = menu;
        // Registers the presenter so the menu reports its changes and closes to it.
        menu.addMenuPresenter(presenter, context);
    }

    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
        dismissListener = listener;
    }

    public void setAnchorView(View anchor) {
        window.setAnchorView(anchor);
    }

    public void setCallback(MenuPresenter.Callback callback) {
        this.callback = callback;
    }

    public void setForceShowIcon(boolean forceShowIcon) {
        menu.setOptionalIconsVisible(forceShowIcon);
    }

    public void setGravity(int gravity) {
        window.setDropDownGravity(gravity);
    }

    public void setShowTitle(boolean showTitle) {
        this.showTitle = showTitle;
    }

    public void setHorizontalOffset(int x) {
        window.setHorizontalOffset(x);
    }

    public void setVerticalOffset(int y) {
        window.setVerticalOffset(y);
    }

    public void setEpicenterBounds(Rect bounds) {
        window.setEpicenterBounds(bounds);
    }

    public void show() {
        // A header row is added only when requested and when the menu has a title; it is inflated
        // without a parent and set as the prompt before show.
        if (showTitle && menu.getHeaderTitle() != null) {
            View header = LayoutInflater.from(context)
                    .inflate(R.layout.abc_popup_menu_header_item_layout, null, false);
            ((TextView) header.findViewById(android.R.id.title)).setText(menu.getHeaderTitle());
            window.setPromptView(header);
        }
        // The adapter is set again on every show, so the list uses the presenter's current
        // adapter.
        window.setAdapter(presenter.getAdapter());
        window.show();
    }

    public void dismiss() {
        window.dismiss();
    }

    public boolean isShowing() {
        return window.isShowing();
    }

    @Override
    public void onDismiss() {
        // Closing the menu here keeps it in step when the window is dismissed from outside, such
        // as by a touch elsewhere.
        menu.close();
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onCloseMenu(MenuBuilder closed, boolean allMenusAreClosing) {
        // Closes of any other menu, such as a sub menu, are ignored so they do not dismiss this
        // popup.
        if (closed != menu) {
            return;
        }
        dismiss();
        if (callback != null) {
            callback.onCloseMenu(closed, allMenusAreClosing);
        }
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // With no callback, sub menu requests are declined by returning false.
        return callback != null && callback.onOpenSubMenu(subMenu);
    }
}
