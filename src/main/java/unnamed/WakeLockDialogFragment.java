package unnamed;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.PowerManager;

/**
 * Holds a wake lock for the dialog's lifetime when the stay-awake preference is on.
 */
public abstract class WakeLockDialogFragment extends BaseDialogFragment {

    public PowerManager.WakeLock wakeLock;

    public final void releaseWakeLock() {
        PowerManager.WakeLock wakeLock2 = this.wakeLock;
        // Cancel and dismiss can both fire, so the null check makes a second release a no-op.
        if (wakeLock2 != null) {
            wakeLock2.release();
            this.wakeLock = null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A lock is only created when the preference is set and none is held yet; it is only let
        // go on cancel or dismiss.
        if (getPreferences().getBoolean(getString(com.renvetro.mmlink.R.string.stay_awake_key), false) && this.wakeLock == null) {
            // Screen-dim lock that wakes the device and stays on briefly after release
            this.wakeLock = ((PowerManager) getContext().getSystemService("power")).newWakeLock(805306374, "CobaltLink:VncBaseDialogWakeLock");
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
