/*
 * Drives a single Robolectric test through the app's real start-up path. start() registers a touch
 * screen, makes every unprotected service ready for binding, resolves the launcher activity and
 * launches it. follow() then runs pending main-looper work and starts whatever services and
 * activities were started, until nothing new appears. Each click name is looked up as a view id
 * and clicked, after the screen is scrolled to its end when the view is disabled, and the result
 * is followed again. The final screen and its dialog are printed and drawn into a PNG. The
 * services map makes sure each service class is created only once, whether it is bound or started.
 */
package com.renvetro.mmlink;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.view.InputDevice;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.widget.NestedScrollView;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as Android does: launches the manifest's MAIN/LAUNCHER activity,
 * follows the activities and services started from it, prints the screen that shows and saves a
 * screenshot. The device has a touch screen; the app's services are created when bound or started.
 * -Dclick=ID_NAME[,ID_NAME…] clicks each view in turn on the screen that shows, as a person would
 * (scrolling to the end first while it is disabled), following and printing after each.
 * -Dscreenshot=FILE names the PNG (default target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Created services by class name, shared by binding and starting, so both reach the same
     * instance.
     */
    private final Map<String, Service> services = new HashMap<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        InputDevice touch = ShadowInputDevice.makeInputDeviceNamed("touch screen");
        // The shadow creates a named device, and its sources field is set directly so queries for
        // touch-screen input find it.
        ReflectionHelpers.setField(touch, "mSources", InputDevice.SOURCE_TOUCHSCREEN);
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(touch);
        // Android creates a service when it is bound: each of the app's services that anyone may
        // bind is made ready for binding.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            // Services guarded by a permission are not registered for binding.
            if (info.permission == null) {
                // onBind(null) runs once, here, so every later bind of this component gets the
                // binder from this call. The service's onCreate runs before the app starts.
                shadowOf(app).setComponentNameAndServiceForBindService(
                        new ComponentName(app, info.name), service(info.name).onBind(null));
            }
        }
        // Limiting the intent to this package keeps the query to the app's own launcher entries.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // The first match is taken; with no match, get(0) throws and the test fails.
        launch.setClassName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name);
        Activity shown = follow(start(launch));
        // Without the property, the loop sees only an empty name and skips it, so no clicks
        // happen.
        for (String click : System.getProperty("click", "").split(",")) {
            if (click.isEmpty()) {
                continue;
            }
            print(shown);
            // Names are resolved as id resources in the shown activity's package.
            View target = shown.findViewById(shown.getResources().getIdentifier(click, "id", shown.getPackageName()));
            // A disabled view gets one chance: every scroll view is scrolled to its end and queued
            // work is run, so a listener that enables it on scrolling can act.
            if (!target.isEnabled()) {
                scrollToEnd(shown.getWindow().getDecorView());
                ShadowLooper.idleMainLooper();
            }
            System.out.println("== click " + click + (target.isEnabled() ? "" : ": disabled, not clicked"));
            if (target.isEnabled()) {
                // performClick runs the click handling directly, without touch events.
                target.performClick();
            }
            // Following after every click makes any screen the click started the shown one.
            shown = follow(shown);
        }
        print(shown);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing and owned by the final activity is printed; a dialog
        // from an earlier screen is ignored.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == shown) {
            System.out.println("== dialog");
            printViews(dialog.getWindow().getDecorView(), "  ");
        }
        screenshot(shown, System.getProperty("screenshot", "target/screen.png"));
    }

    private static Activity start(Intent intent) throws Exception {
        // The class comes from the intent's explicit component; follow() never passes an intent
        // without one.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("== start " + type.getName() + (intent.getAction() != null ? " (" + intent.getAction() + ")" : ""));
        // setup() takes the activity through create, start, post-create, resume and visible, so it
        // is fully shown when returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private Service service(String name) throws Exception {
        Service service = services.get(name);
        if (service == null) {
            System.out.println("== service " + name);
            // create() runs the service's onCreate; onBind and onStartCommand are called later by
            // the callers.
            service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create().get();
            services.put(name, service);
        }
        return service;
    }

    /** Starts each service and activity that the shown one starts, as long as there is one. */
    private Activity follow(Activity activity) throws Exception {
        // At most ten rounds, so activities that keep starting one another cannot loop forever;
        // the latest one started is returned even if more are pending.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper();
            Intent started;
            // Every started service is handled before the next activity. startId i + 1 counts the
            // round, not the start request.
            while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                service(started.getComponent().getClassName()).onStartCommand(started, 0, i + 1);
                // Gives the service's own threads a moment, then runs what they posted.
                Thread.sleep(1000);
                ShadowLooper.idleMainLooper();
            }
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // An intent without an explicit component ends following instead of failing.
            if (next == null || next.getComponent() == null) {
                break;
            }
            // The new activity replaces the shown one; the earlier one is left as it is.
            activity = start(next);
        }
        return activity;
    }

    /** Scrolls each scrolling view to its end, as a person reading to the bottom does. */
    private static void scrollToEnd(View view) {
        // Recursion stops at the first scroll view, so a scroll view nested inside it is not
        // visited.
        if (view instanceof ScrollView || view instanceof NestedScrollView) {
            // Scrolls by the first child's height minus the view's own height, never below zero.
            // For example, content 2400 high in a view 1800 high scrolls to 600.
            view.scrollTo(0, Math.max(0, ((ViewGroup) view).getChildAt(0).getHeight() - view.getHeight()));
            // Dispatches the scroll-changed event to the tree observer by reflection, so scroll
            // listeners run.
            ReflectionHelpers.callInstanceMethod(view.getViewTreeObserver(), "dispatchOnScrollChanged");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrollToEnd(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void print(Activity activity) {
        // Finishing activities are marked, so a screen that closed itself shows in the output.
        System.out.println("== screen " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("title: " + activity.getTitle());
        printViews(activity.getWindow().getDecorView(), "  ");
    }

    private static void printViews(View view, String indent) {
        // Invisible and gone views are skipped together with their whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are tested first because Button is a TextView; a button with empty text still
        // prints its tag.
        if (view instanceof Button) {
            System.out.println(indent + "[button" + (view.isEnabled() ? "" : ", disabled") + "] " + ((Button) view).getText());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }

    private static void screenshot(Activity activity, String file) throws Exception {
        // Dialogs live in their own windows, so only the activity's window is drawn.
        View root = activity.getWindow().getDecorView().getRootView();
        // A view that has not been laid out has zero size; the minimum of 1 keeps createBitmap
        // from rejecting it.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file);
    }
}
