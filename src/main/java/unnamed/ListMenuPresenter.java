package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import androidx.appcompat.R;
import androidx.appcompat.view.menu.ExpandedMenuView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuItemImpl;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuView;
import androidx.appcompat.view.menu.SubMenuBuilder;

import java.util.ArrayList;

/**
 * The presenter used to build the expanded menu, which shows the items in a simple list view.
 * <p>
 * Additionally, it is responsible for providing the theme and layout of the list. You can specify
 * an alternate list theme by passing a custom theme resource ID to the constructor.
 */
public class ListMenuPresenter implements MenuPresenter, AdapterView.OnItemClickListener {
    public Context context;
    public LayoutInflater inflater;
    public MenuBuilder menu;
    public ExpandedMenuView menuView;
    public int itemLayout;
    public MenuPresenter.Callback callback;
    public MenuAdapter adapter;
    public int themeResId;
    public int id;

    static final String VIEWS_TAG = "android:menu:list";

    public ListMenuPresenter(Context context, int itemLayoutRes) {
        // A theme id of 0 means initForMenu applies no ContextThemeWrapper.
        this(itemLayoutRes, 0);
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
    }

    public ListMenuPresenter(int itemLayoutRes, int themeRes) {
        itemLayout = itemLayoutRes;
        themeResId = themeRes;
    }

    @Override
    public void onCloseMenu(MenuBuilder menuBuilder, boolean allMenusAreClosing) {
        MenuPresenter.Callback callback = this.callback;
        if (callback != null) {
            callback.onCloseMenu(menuBuilder, allMenusAreClosing);
        }
    }

    @Override
    public int getId() {
        return id;
    }

    public ListAdapter getAdapter() {
        if (adapter == null) {
            adapter = new MenuAdapter();
        }
        return adapter;
    }

    @Override
    public void initForMenu(Context context, MenuBuilder menuBuilder) {
        // Wraps the given context in the theme and builds an inflater from it, so item views pick
        // up that theme.
        if (themeResId != 0) {
            this.context = new ContextThemeWrapper(context, themeResId);
            this.inflater = LayoutInflater.from(this.context);
        } else if (this.context != null) {
            this.context = context;

            if (inflater == null) {
                inflater = LayoutInflater.from(this.context);
            }
        }
        menu = menuBuilder;

        // Recomputes the expanded index and refreshes the list for the new menu.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public MenuView getMenuView(ViewGroup root) {
        if (menuView == null) {
            // attachToRoot is false because the caller adds the returned view itself.
            menuView = (ExpandedMenuView) inflater.inflate(R.layout.abc_expanded_menu_layout, root, false);
            if (adapter == null) {
                adapter = new MenuAdapter();
            }
            menuView.setAdapter(adapter);
            menuView.setOnItemClickListener(this);
        }
        return menuView;
    }

    @Override
    public void updateMenuView(boolean cleared) {
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public void setCallback(MenuPresenter.Callback cb) {
        callback = cb;
    }

    @Override
    public boolean onSubMenuSelected(SubMenuBuilder subMenuBuilder) {
        if (!subMenuBuilder.hasVisibleItems()) {
            return false;
        }

        new SubMenuDialogHelper(subMenuBuilder).show(null);
        MenuPresenter.Callback callback = this.callback;
        if (callback != null) {
            callback.onOpenSubMenu(subMenuBuilder);
        }
        return true;
    }

    @Override
    public boolean flagActionItems() {
        return false;
    }

    @Override
    public boolean expandItemActionView(MenuBuilder menuBuilder, MenuItemImpl menuItem) {
        return false;
    }

    @Override
    public boolean collapseItemActionView(MenuBuilder menuBuilder, MenuItemImpl menuItem) {
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The adapter maps the list position to a menu item, skipping the offset and the expanded
        // item.
        menu.performItemAction(adapter.getItem(position), this, 0);
    }

    @Override
    public Parcelable onSaveInstanceState() {
        // Returns null when no view exists, since there is no hierarchy state to save.
        if (menuView == null) return null;
        Bundle state = new Bundle();
        saveHierarchyState(state);
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        restoreHierarchyState((Bundle)state);
    }

    public void saveHierarchyState(Bundle outState) {
        SparseArray<Parcelable> viewStates = new SparseArray<>();
        if (menuView != null)
            menuView.saveHierarchyState(viewStates);
        outState.putSparseParcelableArray(VIEWS_TAG, viewStates);
    }

    public void restoreHierarchyState(Bundle inState) {
        SparseArray<Parcelable> viewStates = inState.getSparseParcelableArray(VIEWS_TAG);
        if (viewStates != null) {
            menuView.restoreHierarchyState(viewStates);
        }
    }

    /**
     * Lists the items not shown as action items, skipping the first itemIndexOffset entries and hiding the item
     * whose action view is expanded.
     */
    public class MenuAdapter extends BaseAdapter {

        public int expandedIndex = -1;

        public MenuAdapter() {
            findExpandedIndex();
        }

        @Override
        public int getCount() {
            ArrayList<MenuItemImpl> visibleItems = menu.getNonActionItems();
            // Example: with 5 visible items, offset 1 and one expanded item, the count is 5 - 1 -
            // 1 = 3.
            int count = visibleItems.size() - itemIndexOffset;
            if (expandedIndex < 0) {
                return count;
            }
            return count - 1;
        }

        @Override
        public MenuItemImpl getItem(int index) {
            ArrayList<MenuItemImpl> visibleItems = menu.getNonActionItems();
            int position = index + itemIndexOffset;
            // Example: with offset 0 and expandedIndex 2, list index 2 maps to visible item 3,
            // which steps over the expanded one.
            if (expandedIndex >= 0 && position >= expandedIndex) {
                position++;
            }
            return visibleItems.get(position);
        }

        @Override
        public long getItemId(int index) {
            // The position serves as the item's ID in the AdapterView
            return index;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup parent) {
            // A recycled view is reused. The item layout's root must implement MenuView.ItemView
            // for the cast below.
            if (convertView == null) {
                convertView = inflater.inflate(itemLayout, parent, false);
            }
            MenuView.ItemView itemView = (MenuView.ItemView) convertView;
            itemView.initialize(getItem(index), 0);
            return convertView;
        }

        @Override
        public void notifyDataSetChanged() {
            // Recomputed before notifying, so getCount and getItem already reflect the current
            // expanded item.
            findExpandedIndex();
            super.notifyDataSetChanged();
        }

        public void findExpandedIndex() {
            MenuItemImpl expanded = menu.getExpandedItem();
            if (expanded != null) {
                ArrayList<MenuItemImpl> items = menu.getNonActionItems();
                int count = items.size();
                for (int i = 0; i < count; i++) {
                    MenuItemImpl item = items.get(i);
                    // Matched by identity, not equals.
                    if (item == expanded) {
                        expandedIndex = i;
                        return;
                    }
                }
            }
            expandedIndex = -1;
        }
    }

    /**
     * Number of leading visible items the list leaves out. It defaults to 0.
     */
    public int itemIndexOffset;
}
