package unnamed;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the screen in one orientation by attaching an overlay window whose layout params request
 * it. It steps aside while the top activity asks for an orientation the lock accepts, or is on the
 * exempt list. The lock methods and onRequest are synchronized on this instance.
 */
public class OrientationLockController implements ComponentWatcher.RequestListener {
  public static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

  public LockState state;

  public ComponentWatcher componentWatcher;
  public OverlayHandler overlayHandler;
  public WindowManager windowManager;
  public PackageManager packageManager;

  /**
   * Always an unmodifiable copy. It is replaced as a whole and never changed in place.
   */
  public List<OrientationPolicy.ExemptActivity> exemptActivities =
      Collections.unmodifiableList(new ArrayList<OrientationPolicy.ExemptActivity>());
  public View overlayView;
  public WindowManager.LayoutParams layoutParams;

  @TargetApi(Build.VERSION_CODES.O)
  public OrientationLockController(Context context, Looper looper, ComponentWatcher componentWatcher) {
    this.packageManager = context.getPackageManager();
    this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    this.componentWatcher = componentWatcher;
    this.overlayView = new View(context);

    // The window type depends on the SDK level. The same params are reused for every add.
    int windowType =
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1
                ? WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                : WindowManager.LayoutParams.TYPE_TOAST);

    // FLAG_NOT_FOCUSABLE stops the overlay taking input away from the top-most window.
    this.layoutParams =
        new WindowManager.LayoutParams(
            0, 0, windowType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.OPAQUE);
    // The window is sized 0 by 0. The handler sets screenOrientation on these same params before
    // each add.
    this.layoutParams.gravity = Gravity.TOP;

    this.overlayHandler =
        new OverlayHandler(looper, windowManager, overlayView, this.layoutParams);
  }

  /**
   * Does nothing if already landscape. Otherwise the remove posted by disableLock is queued ahead
   * of the add. This matters because the handler ignores an add while the overlay is still
   * attached.
   */
  public synchronized void enableLandscapeLock() {
    if (state != LockState.ENABLED_LANDSCAPE) {
      disableLock();

      state = LockState.ENABLED_LANDSCAPE;
      postLockState(true);

      // disableLock unregistered this listener, so it is registered again once the new state is
      // set.
      componentWatcher.addRequestListener(this);
    }
  }

  /**
   * Sets the list of Activities for which the orientation lock is relinquished.
   *
   * @throws CodedException if the list is null.
   */
  public void setExemptActivities(List<OrientationPolicy.ExemptActivity> listInput)
      throws CodedException {
    if (listInput == null) {
      throw new CodedException(60,
          "orientation-lock-disabling activities list was null");
    }
    // Copies the input, so later changes to the caller's list have no effect here.
    this.exemptActivities = Collections.unmodifiableList(
        new ArrayList<OrientationPolicy.ExemptActivity>(listInput));
    LOGGER.log(
        Level.INFO,
        String.format(
            Locale.US,
            "Set orientation-lock-disabling activities; there are now %d in the list",
            listInput.size()));
  }

  @Override
  public synchronized void onRequest(List<ComponentWatcher.ComponentSource> sources, int flags) {
    // An empty list leaves the overlay as it is.
    if (sources.size() < 1) {
      return;
    }

    // Remember the last requesting component, as this is the top one.
    ComponentName source = sources.get(sources.size() - 1).getComponent();

    ActivityInfo activityInfo = null;
    try {
      activityInfo = packageManager.getActivityInfo(source, 0 /* default */);

      // Steps aside if the activity already asks for an orientation this lock accepts, or is
      // exempt. Otherwise the add is posted again, which the handler ignores while the overlay is
      // still attached.
      if (state.supportsOrientation(activityInfo.screenOrientation)
          || isExemptActivity(source, packageManager.getPackageInfo(source.getPackageName(), 0))) {
        // Looks like the top-most activity want's to control the rotation. So
        // lets step back for a moment.
        postRemoveOverlay();
      } else {
        // Reset the overlay to request the orientation that currently enabled.
        postLockState(state == LockState.ENABLED_LANDSCAPE);
      }
    } catch (PackageManager.NameNotFoundException nnfe) {
      // An unknown component leaves both the state and the overlay untouched.
      LOGGER.log(
          Level.WARNING,
          "Could not find " + source + ", keeping the previous orientation lock status",
          nnfe);
    }
  }

  /**
   * The view change runs on the handler's looper thread, not the caller's. arg1 is 1 for landscape
   * and 0 for portrait.
   */
  public final void postLockState(boolean forLandscape) {
    Message m = Message.obtain(this.overlayHandler, OverlayHandler.OVERLAY_ADD,
        forLandscape ? 1 : 0, 0);
    overlayHandler.sendMessage(m);
  }

  /**
   * Returns true if the activity should be exempt from the orientation being enforced.
   *
   * @param componentName the component name of the Activity.
   * @param pkgInfo the PackageInfo of the package that contains the Activity.
   */
  public final boolean isExemptActivity(ComponentName componentName, PackageInfo pkgInfo) {
    if (state == LockState.DISABLED)
      return false; // If the lock is off, there can be no exemptions.

    // Entries whose lock type rules out the current mode are skipped.
    for (OrientationPolicy.ExemptActivity checkActivity : exemptActivities) {
      if (state == LockState.ENABLED_LANDSCAPE
              && checkActivity.getOrientationLock()
                  == OrientationPolicy.ExemptActivity.OrientationLock.PORTRAIT_LOCK_NOT_ALLOWED
          || state == LockState.ENABLED_PORTRAIT
              && checkActivity.getOrientationLock()
                  == OrientationPolicy.ExemptActivity.OrientationLock.LANDSCAPE_LOCK_NOT_ALLOWED) {
        continue;
      }

      // Matched on the flattened component name, so both package and class must agree.
      if (componentName.flattenToString().equals(checkActivity.getActivityName())) {
        // A minVersion of 5 releases the lock for package version 5 and above, but not for version
        // 4. A null minVersion matches every version.
        boolean releaseLockDueToMinVersion =
            checkActivity.getMinVersion() == null
                || checkActivity.getMinVersion() <= pkgInfo.versionCode;
        boolean releaseLockDueToMaxVersion =
            checkActivity.getMaxVersion() == null
                || !(checkActivity.getMaxVersion() < pkgInfo.versionCode);
        // Both checks must pass.
        if (releaseLockDueToMinVersion && releaseLockDueToMaxVersion) {
          LOGGER.log(
              Level.INFO,
              String.format(
                  Locale.US,
                  "Topmost activity '%s' (package version %d) matches an entry in orientation-lock-disable list; relinquishing lock",
                  componentName.flattenToString(),
                  pkgInfo.versionCode));
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Mirrors enableLandscapeLock; the same ordering of remove before add applies.
   */
  public synchronized void enablePortraitLock() {
    if (state != LockState.ENABLED_PORTRAIT) {
      disableLock();

      state = LockState.ENABLED_PORTRAIT;
      postLockState(false);

      componentWatcher.addRequestListener(this);
    }
  }

  public enum LockState {
    DISABLED,
    ENABLED_LANDSCAPE,
    ENABLED_PORTRAIT;

    // Returns true if an activity requesting the given screen orientation should be left to
    // control the rotation itself.
    public boolean supportsOrientation(int orientation) {
      // NOSENSOR and LOCKED count in both modes. Every state other than ENABLED_PORTRAIT uses the
      // landscape set, DISABLED included.
      if (this == ENABLED_PORTRAIT) {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || orientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
                || orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED;
      } else {
        return orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                || orientation == ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
                || orientation == ActivityInfo.SCREEN_ORIENTATION_LOCKED;
      }
    }
  }

  /**
   * Does nothing if already disabled. Otherwise it posts the remove before unregistering.
   */
  public synchronized void disableLock() {
    if (state != LockState.DISABLED) {
      postRemoveOverlay();

      state = LockState.DISABLED;

      componentWatcher.removeRequestListener(this);
    }
  }

  public final void postRemoveOverlay() {
    overlayHandler.sendEmptyMessage(OverlayHandler.OVERLAY_REMOVE);
  }

  /*
   * Adds and removes the overlay view on the thread of the given looper.
   */
  public static class OverlayHandler extends Handler {
    public static final int OVERLAY_ADD = 1;
    public static final int OVERLAY_REMOVE = 2;

    public boolean overlayAttached;
    public WindowManager windowManager;
    public View overlayView;
    public WindowManager.LayoutParams layoutParams;

    public OverlayHandler(
        Looper looper,
        WindowManager windowManager,
        View overlayView,
        WindowManager.LayoutParams layoutParams) {
      super(looper);

      this.windowManager = windowManager;
      this.overlayView = overlayView;
      this.layoutParams = layoutParams;
    }

    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // An add while attached and a remove while detached are both ignored, so the view is never
      // added twice. Messages with any other code fall through.
      if (msg.what == OVERLAY_ADD && !overlayAttached) {
        int screenOrientationValue =
            msg.arg1 == 1
                ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Mutates the shared params. This is the only place the requested orientation is set.
        layoutParams.screenOrientation = screenOrientationValue;

        windowManager.addView(overlayView, this.layoutParams);
        overlayAttached = true;
      } else if (msg.what == OVERLAY_REMOVE && overlayAttached) {
        windowManager.removeView(overlayView);
        overlayAttached = false;
      }
    }
  }
}
