/*
 * Ties a menu popup to the single menu passed to the constructor: the constructor hands it to the
 * superclass once, and every later addMenu() call is ignored.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;

/**
 * Popup for one menu, given at construction.
 */
public class StandardMenuPopup extends MenuPopup {

    public StandardMenuPopup(Context context, MenuBuilder menu, View anchor, int defStyleAttr, int defStyleRes,
            boolean overflowOnly) {
        super(context, anchor, defStyleAttr, defStyleRes, overflowOnly);
        super.addMenu(menu);
    }

    @Override
    public void addMenu(MenuBuilder menu) {
        // The menu was added by the constructor.
    }
}
