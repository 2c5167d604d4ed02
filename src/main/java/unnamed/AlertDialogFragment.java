package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.renvetro.mmlink.R;

/**
 * An alert whose title, message and button labels are read from the arguments, which subclasses
 * fill in before calling onCreate.
 */
public abstract class AlertDialogFragment extends WakeLockDialogFragment {

    public abstract void onPositiveButtonClicked();

    public void onNegativeButtonClicked() {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // With no arguments this is the empty Bundle, so every getString below yields null for the
        // title, message and both labels.
        Bundle args = getArgumentsOrEmpty();
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(getString(R.string.dialog_title_key)))
                .setMessage(args.getString(getString(R.string.dialog_content_key)))
                .setPositiveButton(args.getString(getString(R.string.ok_button_key)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveButtonClicked();
                    }
                })
                .setNegativeButton(args.getString(getString(R.string.negative_button_key)), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        onNegativeButtonClicked();
                    }
                })
                .create();
    }
}
