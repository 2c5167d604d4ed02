package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Tracks the current and pending records. Each timeout is a message with what 0 whose obj is its
 * record, so removeCallbacksAndMessages(record) cancels it.
 */
public class TimeoutManager
{
    public static TimeoutManager instance;

    public TimeoutRecord current;
    public TimeoutRecord pending;

    public final Object mLock = new Object();

    public final Handler mHandler =
        new Handler(Looper.getMainLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if(msg.what == 0) {
                    TimeoutManager.this.handleTimeout((TimeoutRecord)msg.obj);
                    return true;
                }
                return false;
            }
        });

    public static TimeoutManager getInstance() {
      if(instance == null) {
        instance = new TimeoutManager();
      }
      return instance;
    }

    /**
     * The queued timeout is cancelled before onDismiss runs, so it cannot fire again. If the
     * listener was collected, this returns false and leaves the timeout queued.
     */
    public final boolean dismiss(TimeoutRecord r, int i) {
        DismissListener n;
        n = r.listener.get();
        if(n != null) {
            mHandler.removeCallbacksAndMessages(r);
            n.onDismiss(i);
            return true;
        }
        return false;
    }

    public final boolean isCurrent(DismissListener l) {
        return current != null && current.isListener(l);
    }

    public void handleTimeout(TimeoutRecord r) {
        synchronized(mLock) {
            // A timeout for a record that is no longer current or pending is ignored. Reason 2
            // marks a timeout dismissal.
            if(current == r || pending == r) {
                dismiss(r, 2);
            }
        }
    }

    public void pause(DismissListener l) {
        synchronized(mLock) {
            if(isCurrent(l)) {
                TimeoutRecord r = current;
                if(!r.paused) {
                    r.paused = true;
                    // Pausing drops the queued message. resume schedules the full duration again,
                    // not the remainder.
                    mHandler.removeCallbacksAndMessages(r);
                }
            }
        }
    }

    public void resume(DismissListener l) {
        synchronized(mLock) {
            if(isCurrent(l)) {
                TimeoutRecord r = current;
                if(r.paused) {
                    r.paused = false;
                    scheduleTimeout(r);
                }
            }
        }
    }

    public final void scheduleTimeout(TimeoutRecord r) {
        int i = r.durationMs;
        // -2 never times out; other non-positive values pick a default delay
        if(i == -2) {
            return;
        }
        if(i <= 0) {
            // For example, -1 waits 1500 ms, while 0 or -5 wait 2750 ms. Positive values are used
            // as given.
            if(i == -1) {
                i = 1500;
            } else {
                i = 2750;
            }
        }
        Handler h = mHandler;
        // Clearing first keeps at most one timeout queued per record.
        h.removeCallbacksAndMessages(r);
        h.sendMessageDelayed(Message.obtain(h, 0, r), (int)i);
    }

    public static class TimeoutRecord
    {
        public WeakReference<DismissListener> listener;
        public boolean paused;
        public int durationMs;

        public boolean isListener(DismissListener l) {
            return l != null && listener.get() == l;
        }
    }

    public interface DismissListener
    {
        void onDismiss(int reason);
    }
}
