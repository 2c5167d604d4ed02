package unnamed;

import android.content.Context;
import android.view.View;

/**
 * Popup used on wide screens; its menu is given through addMenu.
 */
public class CascadingMenuPopup extends MenuPopup {

    public CascadingMenuPopup(Context context, View anchor, int defStyleAttr, int defStyleRes, boolean overflowOnly) {
        super(context, anchor, defStyleAttr, defStyleRes, overflowOnly);
    }
}
