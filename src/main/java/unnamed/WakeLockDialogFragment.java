package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * Holds a wake lock for the dialog's lifetime when the stay-awake option is on.
 */
public abstract class WakeLockDialogFragment extends BaseDialogFragment {

    public PowerManager.WakeLock wakeLock;

    public final void releaseWakeLock() {
        // Cancel and dismiss can both fire, so the null check makes a second release a no-op.
        if (this.wakeLock != null) {
            this.wakeLock.release();
            this.wakeLock = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A lock is only created when the option is set and none is held yet; it is only let
        // go on cancel or dismiss.
        if (getArgumentsOrEmpty().getBoolean(getString(com.renvetro.mmlink.R.string.stay_awake_key), false) && this.wakeLock == null) {
            // Screen-dim lock that wakes the device and stays on briefly after release
            this.wakeLock = ((PowerManager) getContext().getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "CobaltLink:VncBaseDialogWakeLock");
            this.wakeLock.acquire();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        releaseWakeLock();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        releaseWakeLock();
    }
}
