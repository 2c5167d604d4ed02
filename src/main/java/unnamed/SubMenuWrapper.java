/*
 * Adapts a support-library SupportSubMenu to the framework SubMenu interface. Each call forwards
 * to the wrapped submenu. The header and icon setters return this wrapper rather than the wrapped
 * object, so chained calls stay on the framework SubMenu type.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

import androidx.core.internal.view.SupportSubMenu;

public class SubMenuWrapper extends MenuWrapperBase implements SubMenu {
    /**
     * Typed as SupportSubMenu so that submenu-only methods can be called without casting.
     */
    public final SupportSubMenu wrapped;

    public SubMenuWrapper(Context context, SupportSubMenu subMenu) {
        super(context, subMenu);
        this.wrapped = subMenu;
    }

    @Override
    public void clearHeader() {
        this.wrapped.clearHeader();
    }

    @Override
    public MenuItem getItem() {
        // The item goes through the base class's wrapping, so callers get a framework MenuItem
        // rather than the support item.
        return getMenuItemWrapper(this.wrapped.getItem());
    }

    @Override
    public SubMenu setHeaderIcon(int iconRes) {
        this.wrapped.setHeaderIcon(iconRes);
        return this;
    }

    @Override
    public SubMenu setHeaderIcon(Drawable icon) {
        this.wrapped.setHeaderIcon(icon);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(int titleRes) {
        this.wrapped.setHeaderTitle(titleRes);
        return this;
    }

    @Override
    public SubMenu setHeaderTitle(CharSequence title) {
        this.wrapped.setHeaderTitle(title);
        return this;
    }

    @Override
    public SubMenu setHeaderView(View view) {
        this.wrapped.setHeaderView(view);
        return this;
    }

    @Override
    public SubMenu setIcon(Drawable icon) {
        this.wrapped.setIcon(icon);
        return this;
    }

    @Override
    public SubMenu setIcon(int iconRes) {
        this.wrapped.setIcon(iconRes);
        return this;
    }
}
