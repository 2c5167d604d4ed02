/*
 * Abstract contextual action mode. Subclasses supply the title, subtitle, custom view, menu,
 * inflater, focus, finish and invalidate behaviour. The base class itself only stores two plain
 * fields, the title-optional flag and a caller tag, with their getters and setters. Callback
 * receives create, prepare, item-click and destroy events for a mode.
 */
package unnamed;

import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

public abstract class ActionModeBase {

    // Whether the title is optional
    public boolean titleOptional;

    // Application specific data set by the caller
    public Object tag;

    public abstract void setTitle(CharSequence title);

    public abstract void setTitle(int resId);

    public abstract void setSubtitle(CharSequence subtitle);

    public abstract void setSubtitleRes(int resId);

    public abstract void setCustomView(View view);

    public abstract boolean isUiFocusable();

    public boolean isTitleOptional() {
        return titleOptional;
    }

    public void setTitleOptional(boolean titleOptional) {
        this.titleOptional = titleOptional;
    }

    public abstract CharSequence getTitle();

    public abstract CharSequence getSubtitle();

    public abstract View getCustomView();

    public abstract Menu getMenu();

    public abstract void finish();

    public abstract MenuInflater getMenuInflater();

    public abstract void invalidate();

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * Callback for action mode events.
     */
    public interface Callback {
        boolean onActionItemClicked(ActionModeBase mode, MenuItem item);

        /**
         * Each method is also passed the mode, so one Callback instance can tell several modes
         * apart, for example by getTag().
         */
        boolean onCreateActionMode(ActionModeBase mode, Menu menu);

        void onDestroyActionMode(ActionModeBase mode);

        boolean onPrepareActionMode(ActionModeBase mode, Menu menu);
    }
}
