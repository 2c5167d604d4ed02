/*
 * Declares the window and lifecycle operations that a host activity or dialog forwards to a
 * delegate, with factories that build a DelegateImpl for either host. A process-wide registry
 * keeps weak references to registered delegates, guarded by one lock, so being registered does not
 * keep a delegate alive. Subclasses supply the abstract operations, while the night-mode and
 * context hooks have default bodies.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;

import java.lang.ref.WeakReference;
import java.util.Iterator;

public abstract class AppDelegate {

    /**
     * Process-wide default read by getDefaultNightMode; it starts unspecified and, being public
     * and mutable, any caller can change it.
     */
    public static int nightMode = AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;

    /**
     * The methods here read and change this set only while holding lock, and removeDelegate prunes
     * entries whose referent has been collected.
     */
    public static final ArraySet<WeakReference<AppDelegate>> delegates = new ArraySet<>();

    public static final Object lock = new Object();


    public abstract <T extends View> T findViewById(@IdRes int id);

    public abstract void setContentView(View v);

    public abstract void setContentViewWithParams(View view, ViewGroup.LayoutParams params);

    public abstract void setSupportActionBar(Toolbar toolbar);

    public abstract ActionBar getActionBar();

    public abstract ActionBarDrawerToggle.Delegate getDrawerToggleDelegate();

    public abstract MenuInflater getMenuInflater();


    public abstract void addContentView(View v, ViewGroup.LayoutParams params);

    public abstract void setTitle(CharSequence title);

    public abstract void setThemeResource(@StyleRes int resId);

    public abstract void onCreate(Bundle savedInstanceState);

    public abstract void onStart();

    public abstract void onResume();

    public abstract void onConfigurationChanged(Configuration config);

    public abstract void onPostCreate(Bundle savedInstanceState);

    public abstract void onPostResume();

    public abstract boolean requestFeature(int featureId);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract void onStop();

    public abstract void onPause();

    public abstract void onDestroy();

    /**
     * Per-delegate mode, which stays unspecified unless a subclass overrides this method.
     */
    public int getLocalNightMode() {
        return AppCompatDelegate.MODE_NIGHT_UNSPECIFIED;
    }

    public static void register(AppDelegate delegate){
        synchronized (lock){
            // WeakReference does not override equals, so the set cannot recognise a second wrapper
            // of the same delegate; removing first keeps each delegate listed at most once.
            removeDelegate(delegate);
            delegates.add(new WeakReference<>(delegate));
        }
    }

    /**
     * Wrap the given context for the delegate. This calls <code>attachBaseContext</code> and
     * returns the context passed.
     */
    public Context wrapContext(Context context) {
        // Returns the very context it received, so the default wrapping adds nothing beyond the
        // attachBaseContext hook.
        attachBaseContext(context);
        return context;
    }

    @Deprecated
    public void attachBaseContext(Context context) {
    }

    public void onNightModeChanged(int mode) {
    }


    /**
     * The activity and dialog factories differ only in which host is handed to the DelegateImpl
     * constructor.
     */
    public static AppDelegate createForActivity(Activity activity, AppCompatCallback callback) {
        return new DelegateImpl(activity, callback);
    }

    public static AppDelegate createForDialog(Dialog dialog, AppCompatCallback callback) {
        return new DelegateImpl(dialog, callback);
    }

    public static int getDefaultNightMode() {
        return nightMode;
    }

    public static void unregister(AppDelegate delegate){
        synchronized (lock){
            removeDelegate(delegate);
        }
    }

    public static void removeDelegate(AppDelegate delegate) {
        // Java monitors are reentrant, so calls from register and unregister, which already hold
        // lock, nest here without blocking.
        synchronized (lock) {
            Iterator<WeakReference<AppDelegate>> i = delegates.iterator();
            while (i.hasNext()) {
                final AppDelegate existingDelegate = i.next().get();
                // Matches by identity and also drops cleared references, so passing null removes
                // only the cleared entries.
                if (existingDelegate == delegate || existingDelegate == null) {
                    i.remove();
                }
            }
        }
    }


}
