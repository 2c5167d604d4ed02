/*
 * Shows a cancelable dialog with the connecting user's username and password and asks the host
 * activity, which must be a VNCMobileServer or the casts fail, to accept or reject. onCreate
 * rewrites the arguments bundle with title, text, button labels and a stay-awake flag before
 * calling the base onCreate. Cancel and reject report false and accept reports true; the two
 * button paths also dismiss the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.VNCMobileServer;

public class AuthDialogFragment extends AlertDialogFragment
{
    @Override
    public void onCancel(DialogInterface dialog)
    {
        super.onCancel(dialog);
        
        ((VNCMobileServer) getActivity()).onAuthenticationResult(false);
    }    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setCancelable(true);
        return dialog;
    }

    @Override
    public void onNegativeButtonClicked() {
        ((VNCMobileServer) getActivity()).onAuthenticationResult(false);
        dismiss();
    }

    @Override
    public void onPositiveButtonClicked() {
        ((VNCMobileServer) getActivity()).onAuthenticationResult(true);
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Username and password must already be in the arguments; both are formatted into the
        // dialog text set below.
        String username = getArguments().getString(getString(R.string.dialog_username_key));
        String password = getArguments().getString(getString(R.string.dialog_password_key));

        getArguments().putBoolean(getString(R.string.stay_awake_key), true);

        getArguments().putString(getString(R.string.dialog_title_key), getString(R.string.auth_dialog_title));

        getArguments().putString(getString(R.string.dialog_content_key), getString(R.string.auth_dialog_text, username, password));
        getArguments().putString(getString(R.string.ok_button_key), getString(R.string.auth_dialog_accept));
        getArguments().putString(getString(R.string.negative_button_key), getString(R.string.auth_dialog_reject));

        super.onCreate(savedInstanceState);
    }

}
