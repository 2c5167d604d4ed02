package unnamed;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.RemoteControl;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Logger;

/** Monitors activities in the background and provides notifications when the top activity changes. */
public class ActivityMonitor implements ContextReporter, Runnable {

  public static final Logger LOGGER = Logger.getLogger("com.lantarex.serversdk");

  /**
   * The lock guards listeners, monitorThread, topTask and active.
   */
  public final MonitorLock lock;
  public final ActivityManager activityManager;
  public final HashSet<TopActivityListener> listeners = new HashSet<>();
  public Thread monitorThread;
  public ActivityManager.RunningTaskInfo topTask;
  public boolean active;
  /**
   * Checked once at construction. Without it, start and stop do nothing.
   */
  public final boolean hasPermission;

  public ActivityMonitor(final Context context, final MonitorLock lock) {
    activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    this.lock = lock;
    hasPermission =
        checkPermission(
            context,
            context.getPackageManager(),
            "android.permission.REAL_GET_TASKS");
  }

  public static boolean checkPermission(
      final Context context,
      final PackageManager packageManager,
      final String permission) {
    return packageManager.checkPermission(
        permission,
        context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
  }

  @Override
  public void onRemoteControlAvailable(RemoteControl remoteControl) {
    synchronized (lock) {
      active = true;
      // Polling needs both an active remote-control session and at least one listener; either may
      // arrive first.
      if (!listeners.isEmpty() && monitorThread == null) {
        startMonitorThread();
      }
    }
  }

  public void release() {
    synchronized (lock) {
      stopMonitorThread();
      listeners.clear();
    }
  }

  @Override
  public void onRemoteControlReleased() {
    synchronized (lock) {
      active = false;
      stopMonitorThread();
    }
  }

  /** Adds a {@link TopActivityListener} to be notified of changes to the top activity. */
  @SuppressLint("NewApi")
  public void addListener(final TopActivityListener listener) {
    synchronized (lock) {
      boolean isEmpty = listeners.isEmpty();
      listeners.add(listener);
      // The first listener starts polling. A later listener gets the current top activity at once,
      // because polling reports only changes.
      if (isEmpty && active) {
        startMonitorThread();
      } else if (topTask != null && active) {
        listener.onTopActivityChanged(topTask.topActivity);
      }
    }
  }

  /** Removes a {@link TopActivityListener} so it is no longer notified of changes to the top activity. */
  public void removeListener(final TopActivityListener listener) {
    synchronized (lock) {
      listeners.remove(listener);
      // When the last listener is removed, polling stops; topTask is kept.
      if (listeners.isEmpty()) {
        stopMonitorThread();
      }
    }
  }

  /** Tests whether we have permission to monitor the top activity. */
  public boolean hasPermission() {
    return hasPermission;
  }

  /**
   * Callers hold the lock. Without permission monitorThread stays null, so every later trigger
   * logs the warning again.
   */
  public final void startMonitorThread() {
    if (!hasPermission) {
      LOGGER.warning("Lacking permission to monitor activities");
      return;
    }

    // Cleared so the first poll reports the current top activity, even an unchanged one, to
    // listeners added since polling last ran.
    topTask = null;
    monitorThread = new Thread(this, "Activity monitor thread");
    monitorThread.start();
  }

  /**
   * Interrupting only signals the thread, which exits at its next check. Clearing the field allows
   * a new thread to start.
   */
  public final void stopMonitorThread() {
    if (!hasPermission) {
      return;
    }

    Thread threadToStop = monitorThread;

    if (threadToStop != null) {
      threadToStop.interrupt();
    }
    monitorThread = null;
  }

  @SuppressLint("NewApi")
  public final void pollTopActivity() {
    synchronized (lock) {
      // Only the front task is requested.
      List<ActivityManager.RunningTaskInfo> taskInfos = activityManager.getRunningTasks(1);

      if (taskInfos == null || taskInfos.isEmpty()) {
        return;
      }

      ActivityManager.RunningTaskInfo newTopTask = taskInfos.get(0);
      // The first successful poll after each start always reports. After that, listeners hear
      // only a different topActivity.
      boolean changed = topTask == null || !newTopTask.topActivity.equals(topTask.topActivity);
      if (changed) {
        for (TopActivityListener listener : listeners) {
          // Listeners run on the monitor thread while it holds the lock.
          listener.onTopActivityChanged(newTopTask.topActivity);
        }
      }
      topTask = newTopTask;
    }
  }

  @Override
  public void run() {
    // An interrupt during sleep breaks out through the catch. An interrupt during a poll is seen
    // at the next loop check. Polls run every 250 ms.
    while (!Thread.interrupted()) {
      pollTopActivity();
      try {
        //noinspection MagicNumber
        Thread.sleep(250);
      } catch (InterruptedException ignored) {
        break;
      }
    }
  }

  /** Listeners for top activity changes. */
  public interface TopActivityListener {
    void onTopActivityChanged(ComponentName top);
  }
}
