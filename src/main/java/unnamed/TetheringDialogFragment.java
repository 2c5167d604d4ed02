package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.VNCMobileServer;

/**
 * A DialogFragment that asks the user to accept or reject the USB choice and
 * forwards the answer to the hosting VNCMobileServer activity.
 */
public class TetheringDialogFragment
        extends WakeLockDialogFragment {
    /**
     * Reports the choice to the hosting VNCMobileServer activity; only the
     * first report is delivered.
     */
    public static void sendChoice(TetheringDialogFragment frag, boolean choice) {
        frag.reportChoice(choice);
    }

    public BroadcastReceiver tetherReceiver;
    /**
     * Set when the receiver is registered. reportChoice clears it, so after one delivered choice
     * later reports do nothing.
     */
    public boolean isRegistered;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); // Retained across Activity ReCreations
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.accept_usb_choice_dialog_title);
        builder.setMessage(getResources().getString(R.string.accept_usb_choice_dialog_text));

        builder.setPositiveButton(R.string.accept_usb_choice_dialog_accept, new OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                sendChoice(TetheringDialogFragment.this, true);
                // The choice is sent before dismiss(), so the reportChoice(false) in onDismiss
                // finds the flag cleared and does nothing.
                dismiss();
            }

        });

        builder.setNegativeButton(R.string.accept_usb_choice_dialog_reject, new OnClickListener() {
            
            public void onClick(DialogInterface dialog, int which) {
                sendChoice(TetheringDialogFragment.this, false);
            }

        });

        return builder.create();
    }

    public final void reportChoice(boolean choice) {
        if (isRegistered) {
            // The flag is cleared before calling the activity, so a report triggered during that
            // call is dropped.
            isRegistered = false;
            ((VNCMobileServer) getActivity()).onUsbChoiceResult(choice);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // listen for changes to the USB tethering status
        tetherReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!intent.getAction().equals("android.net.conn.TETHER_STATE_CHANGED")) {
                    return;
                }
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // If USB tethering has gone, the dialog reports a rejection and closes.
                if (TetheringUtils.isUsbTethered(TetheringUtils.getTetheredInterfaces(connectivityManager), context)) {
                    // USB tethering is still in place
                } else {
                    // USB tethering is no longer in place
                    sendChoice(TetheringDialogFragment.this, false);
                    dismiss();
                }
            }
        };
        IntentFilter filter = new IntentFilter("android.net.conn.TETHER_STATE_CHANGED");
        // Registered on the activity, so it must be unregistered on the same activity.
        getActivity().registerReceiver(tetherReceiver, filter);
        isRegistered = true;

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // Nulling the field after unregistering keeps onCancel and onDismiss, which can both run,
        // from unregistering twice.
        if (tetherReceiver != null) {
            getActivity().unregisterReceiver(tetherReceiver);
            tetherReceiver = null;
        }
        // Reports a rejection only if no choice was delivered yet.
        reportChoice(false);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A recreation of the activity also dismisses the retained dialog: that is no answer, so
        // the wake lock and the pending choice stay; the new view registers a new receiver.
        boolean recreating = getActivity().isChangingConfigurations();
        if (!recreating) {
            super.onDismiss(dialog);
        }
        if (tetherReceiver != null) {
            getActivity().unregisterReceiver(tetherReceiver);
            tetherReceiver = null;
        }
        if (!recreating) {
            reportChoice(false);
        }
    }
}
