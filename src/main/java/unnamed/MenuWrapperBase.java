/*
 * Adds a cache to the support library's menu wrapper, so repeated lookups of one support item
 * return the same framework wrapper object.
 */
package unnamed;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuItemWrapperICS;
import androidx.appcompat.view.menu.MenuWrapperICS;
import androidx.collection.SimpleArrayMap;
import androidx.core.internal.view.SupportMenu;
import androidx.core.internal.view.SupportMenuItem;

/**
 * Framework Menu over a support menu, whose support items are handed out wrapped, one wrapper per
 * item.
 */
public class MenuWrapperBase extends MenuWrapperICS {
    public final Context context;
    public final SimpleArrayMap<SupportMenuItem, MenuItem> itemWrappers = new SimpleArrayMap<>();

    public MenuWrapperBase(Context context, SupportMenu menu) {
        super(context, menu);
        this.context = context;
    }

    public MenuItem getMenuItemWrapper(MenuItem item) {
        // Plain framework items need no wrapper and are returned unchanged.
        if (!(item instanceof SupportMenuItem)) {
            return item;
        }
        // Entries are added and never removed, so each wrapper lives as long as this object and
        // returned items stay identical across lookups.
        MenuItem wrapper = itemWrappers.get(item);
        if (wrapper == null) {
            wrapper = new MenuItemWrapperICS(context, (SupportMenuItem) item);
            itemWrappers.put((SupportMenuItem) item, wrapper);
        }
        return wrapper;
    }
}
