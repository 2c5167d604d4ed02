/*
 * Runs dismissal timeouts on the main looper for a current and a pending TimeoutRecord.
 * scheduleTimeout posts a message carrying the record; when it arrives, handleTimeout dismisses
 * the record with reason 2, but only if it is still current or pending. pause and resume act only
 * on the current record, cancelling its message and later rescheduling it. Listeners are held
 * weakly, so a collected listener is never called.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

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
                // Only what 0 is handled here; other messages fall through to the Handler's own
                // handling.
                if(msg.what == 0) {
                    TimeoutManager.this.handleTimeout((TimeoutRecord)msg.obj);
                    return true;
                }
                return false;
            }
        });

    /**
     * Created on the first call and shared after that.
     */
    public static TimeoutManager getInstance() {
      if(instance == null) {
        instance = new TimeoutManager();
      }
      return instance;
    }

    public final boolean dismiss(TimeoutRecord record, int reason) {
        DismissListener listener = record.listener.get();
        if(listener != null) {
            // The record is the message's obj, so this removes its queued timeout.
            mHandler.removeCallbacksAndMessages(record);
            listener.onDismiss(reason);
            return true;
        }
        return false;
    }

    public final boolean isCurrent(DismissListener listener) {
        return current != null && current.isListener(listener);
    }

    public void handleTimeout(TimeoutRecord record) {
        synchronized(mLock) {
            if(current == record || pending == record) {
                dismiss(record, 2);
            }
        }
    }

    public void pause(DismissListener listener) {
        synchronized(mLock) {
            if(isCurrent(listener)) {
                TimeoutRecord record = current;
                if(!record.paused) {
                    record.paused = true;
                    mHandler.removeCallbacksAndMessages(record);
                }
            }
        }
    }

    public void resume(DismissListener listener) {
        synchronized(mLock) {
            if(isCurrent(listener)) {
                TimeoutRecord record = current;
                if(record.paused) {
                    record.paused = false;
                    // Restarts the full duration rather than the time left before the pause.
                    scheduleTimeout(record);
                }
            }
        }
    }

    public final void scheduleTimeout(TimeoutRecord record) {
        int durationMs = record.durationMs;
        // -2 never times out; other non-positive values pick a default delay
        if(durationMs == -2) {
            return;
        }
        if(durationMs <= 0) {
            if(durationMs == -1) {
                // Example: -1 waits 1500 ms, while 0 or -5 wait 2750 ms.
                durationMs = 1500;
            } else {
                durationMs = 2750;
            }
        }
        // Clearing first keeps at most one timeout message per record.
        mHandler.removeCallbacksAndMessages(record);
        mHandler.sendMessageDelayed(Message.obtain(mHandler, 0, record), durationMs);
    }

    public static class TimeoutRecord
    {
        public WeakReference<DismissListener> listener;
        public boolean paused;
        public int durationMs;

        public boolean isListener(DismissListener l) {
            // False for null and also once the listener has been collected.
            return l != null && listener.get() == l;
        }
    }

    public interface DismissListener
    {
        void onDismiss(int reason);
    }
}
