package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.VNCMobileServer;

/**
 * The host activity must be a VNCMobileServer, because every handler casts it. Any other host
 * throws ClassCastException.
 */
public class AuthDialogFragment extends AlertDialogFragment
{
    @Override
    public void onCancel(DialogInterface dialog)
    {
        // Cancelling the dialog reports the same rejection as the negative button.
        super.onCancel(dialog);
        
        final VNCMobileServer AuthDialog = (VNCMobileServer)getHostActivity();
        AuthDialog.onAuthenticationResult(false);
    }    

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        setCancelableFlag(true);
        return dialog;
    }

    @Override
    public void onNegativeButtonClicked() {
        VNCMobileServer AuthDialog = (VNCMobileServer) getHostActivity();
        AuthDialog.onAuthenticationResult(false);
        dismissDialog();
    }

    @Override
    public void onPositiveButtonClicked() {
        VNCMobileServer AuthDialog = (VNCMobileServer) getHostActivity();
        AuthDialog.onAuthenticationResult(true);
        dismissDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // The username and password come from the arguments and are shown in the dialog text.
        String username = getArgs().getString(getResourceString(R.string.dialog_username_key));
        String password = getArgs().getString(getResourceString(R.string.dialog_password_key));

        getArgs().putBoolean(getResourceString(R.string.stay_awake_key), true);

        getArgs().putString(getResourceString(R.string.dialog_title_key), getResourceString(R.string.auth_dialog_title));

        getArgs().putString(getResourceString(R.string.dialog_content_key), getFormattedString(R.string.auth_dialog_text, username, password));
        getArgs().putString(getResourceString(R.string.ok_button_key), getResourceString(R.string.auth_dialog_accept));
        getArgs().putString(getResourceString(R.string.negative_button_key), getResourceString(R.string.auth_dialog_reject));

        // All arguments are written before super.onCreate runs, so they are in place when it is
        // called.
        super.onCreate(savedInstanceState);
    }

}
