/*
 * Acts as the dialog's click and dismiss listener and as the presenter's callback, joining the sub
 * menu, its list presenter and the AlertDialog. show() builds a ListMenuPresenter, adds it to the
 * menu and uses its adapter as the dialog's list. show() must run before any callback, because the
 * listeners use the presenter and dialog it sets. Dismissing the dialog reports a close through
 * the presenter, and closing the menu dismisses the dialog.
 */
package unnamed;

import android.content.DialogInterface;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.R;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.SubMenuBuilder;

/**
 * Shows a sub menu as a list dialog titled with the sub menu's header. Picking an item performs
 * it; closing the menu dismisses the dialog.
 */
public class SubMenuDialogHelper implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener,
        MenuPresenter.Callback {
    public final SubMenuBuilder menu;
    public AlertDialog dialog;
    public ListMenuPresenter presenter;

    public SubMenuDialogHelper(SubMenuBuilder menu) {
        this.menu = menu;
    }

    /**
     * A non-null token attaches the dialog to that window.
     */
    public void show(IBinder windowToken) {
        AlertDialog.Builder builder = new AlertDialog.Builder(menu.getContext());
        // Using the builder's context gives the list items the dialog's theme.
        presenter = new ListMenuPresenter(builder.getContext(), R.layout.abc_list_menu_item_layout);
        presenter.setCallback(this);
        menu.addMenuPresenter(presenter);
        builder.setAdapter(presenter.getAdapter(), this);
        View header = menu.getHeaderView();
        // A custom header view replaces both the icon and the title.
        if (header != null) {
            builder.setCustomTitle(header);
        } else {
            builder.setIcon(menu.getHeaderIcon()).setTitle(menu.getHeaderTitle());
        }
        builder.setOnDismissListener(this);
        dialog = builder.create();
        // With a token, the dialog becomes an attached dialog of that window. Its attributes are
        // changed before show(), so they apply when the window is added.
        if (windowToken != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
            lp.token = windowToken;
        }
        dialog.show();
    }

    @Override
    public void onClick(DialogInterface d, int which) {
        // which is the list position, so the adapter maps it to the item; flag 0 asks for no extra
        // perform behaviour.
        menu.performItemAction(presenter.adapter.getItem(which), 0);
    }

    @Override
    public void onDismiss(DialogInterface d) {
        presenter.onCloseMenu(menu, true);
    }

    @Override
    public void onCloseMenu(MenuBuilder closed, boolean allMenusAreClosing) {
        // Reacts when the whole menu tree closes or when this sub menu itself closes. dialog is
        // null before show(), and a close of some other menu alone leaves the dialog up.
        if ((allMenusAreClosing || closed == menu) && dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder subMenu) {
        // Declines to open nested sub menus itself.
        return false;
    }
}
