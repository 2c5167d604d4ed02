/*
 * Wraps an AppCompatDelegate created for one activity or dialog and forwards each AppDelegate call
 * to it. Several calls take other names on the library side: setContentViewWithParams,
 * getActionBar, setThemeResource and requestFeature. The host must pass its lifecycle callbacks
 * through in order. onCreate registers this instance after the library delegate is created, and
 * onDestroy unregisters it before the library delegate is destroyed. onResume and onPause are
 * deliberately empty and reach the library delegate not at all.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatCallback;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;

/**
 * AppDelegate that hands every call to the library's delegate for the same activity or dialog.
 * It is registered while created, from onCreate to onDestroy.
 */
public class DelegateImpl extends AppDelegate {
    /**
     * Created once in the constructor for the given host and used by every forwarded call.
     */
    public final AppCompatDelegate delegate;

    public DelegateImpl(Activity activity, AppCompatCallback callback) {
        delegate = AppCompatDelegate.create(activity, callback);
    }

    public DelegateImpl(Dialog dialog, AppCompatCallback callback) {
        delegate = AppCompatDelegate.create(dialog, callback);
    }

    @Override
    public <T extends View> T findViewById(int id) { return delegate.findViewById(id); }

    /**
     * The single-view form; the form that also takes layout params is setContentViewWithParams.
     */
    @Override
    public void setContentView(View v) { delegate.setContentView(v); }

    @Override
    public void setContentViewWithParams(View view, ViewGroup.LayoutParams params) { delegate.setContentView(view, params); }

    @Override
    public void setSupportActionBar(Toolbar toolbar) { delegate.setSupportActionBar(toolbar); }

    /**
     * This returns the support action bar, which is the one set through setSupportActionBar.
     */
    @Override
    public ActionBar getActionBar() { return delegate.getSupportActionBar(); }

    @Override
    public ActionBarDrawerToggle.Delegate getDrawerToggleDelegate() { return delegate.getDrawerToggleDelegate(); }

    @Override
    public MenuInflater getMenuInflater() { return delegate.getMenuInflater(); }

    @Override
    public void addContentView(View v, ViewGroup.LayoutParams params) { delegate.addContentView(v, params); }

    @Override
    public void setTitle(CharSequence title) { delegate.setTitle(title); }

    @Override
    public void setThemeResource(int resId) { delegate.setTheme(resId); }

    /**
     * This has to run before any content view or action bar call is made on the delegate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        delegate.onCreate(savedInstanceState);
        // Registration comes after the library delegate is created, so a registered instance is
        // always ready.
        register(this);
    }

    @Override
    public void onStart() { delegate.onStart(); }

    /**
     * Left empty, because the library delegate is given onPostResume rather than a resume call.
     */
    @Override
    public void onResume() { }

    @Override
    public void onConfigurationChanged(Configuration config) { delegate.onConfigurationChanged(config); }

    @Override
    public void onPostCreate(Bundle savedInstanceState) { delegate.onPostCreate(savedInstanceState); }

    @Override
    public void onPostResume() { delegate.onPostResume(); }

    /**
     * Window features have to be requested before setContentView, as AppCompat requires.
     */
    @Override
    public boolean requestFeature(int featureId) { return delegate.requestWindowFeature(featureId); }

    @Override
    public void onSaveInstanceState(Bundle outState) { delegate.onSaveInstanceState(outState); }

    @Override
    public void onStop() { delegate.onStop(); }

    /**
     * Left empty, like onResume; the stop is carried by onStop instead.
     */
    @Override
    public void onPause() { }

    @Override
    public void onDestroy() {
        // Unregistering first means that nothing can reach this delegate while the library
        // delegate is being torn down.
        unregister(this);
        delegate.onDestroy();
    }
}
