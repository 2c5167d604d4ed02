/*
 * Shows a dialog whose text box is pre-filled with an address taken from the fragment's arguments,
 * and passes the edited text to the hosting activity's connectToAddress when the user confirms.
 * onCreate stores the argument in connectAddress before onCreateDialog builds the view that
 * displays it.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.VNCMobileServer;

public class ConnectDialogFragment extends WakeLockDialogFragment
{
    public String connectAddress;
    
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        // The arguments must be set and hold this key; without any arguments, getArguments()
        // returns null and this line throws.
        connectAddress = getArguments().getString(getString(R.string.dialog_address_key));
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final View view = View.inflate(this.getActivity(), R.layout.connect_dialog, null);
        final EditText address = view.findViewById(R.id.connect_dialog_address);
        address.setText(connectAddress);

        // Not cancelable: back and outside touches do not dismiss the dialog.
        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setView(view);
        builder.setTitle(R.string.connect_dialog_title);

        builder.setPositiveButton(R.string.connect_dialog_ok,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // The cast requires the hosting activity to be a VNCMobileServer;
                                // any other host throws ClassCastException when the user presses
                                // the positive button.
                                final VNCMobileServer server = (VNCMobileServer) getActivity();
                                // The text is read when the button is clicked, so the user's edits
                                // are sent rather than the original connectAddress.
                                server.connectToAddress(address.getText().toString());
                                dismiss();
                            }
                        }
                    );

        builder.setNegativeButton(R.string.connect_dialog_cancel,
                        new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dismiss();
                            }
                        }
                    );

        return builder.create();
    }
}
