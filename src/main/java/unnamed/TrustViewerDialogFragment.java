/*
 * Alert dialog that asks whether to trust a viewer whose signature arrives in the fragment's
 * arguments. Accept reports true to the hosting VNCMobileServer through onViewerTrustDecided.
 * Reject and cancel both report false. The host activity must be a VNCMobileServer, or the casts
 * fail.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.renvetro.mmlink.R;
import com.renvetro.mmlink.activity.VNCMobileServer;

public class TrustViewerDialogFragment extends AlertDialogFragment {
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
    	Dialog d = super.onCreateDialog(savedInstanceState);
    	// Back or an outside touch cancels the dialog, which reaches onCancel and counts as a
    	// rejection.
    	setCancelable(true);
    	return d;
    }

    @Override
	public void onPositiveButtonClicked() {
    	((VNCMobileServer) getActivity()).onViewerTrustDecided(true);
    	// The decision is reported before dismissing, while getActivity is still available.
    	dismiss();
    }

    @Override
	public void onNegativeButtonClicked() {
    	((VNCMobileServer) getActivity()).onViewerTrustDecided(false);
    	dismiss();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		/* Fill in the dialog texts before the base class reads them */
		String signature = getArguments().getString(getString(R.string.dialog_signature_key));

		getArguments().putBoolean(getString(R.string.stay_awake_key), true);

		// getArguments must be non-null, and the signature is formatted into the content text, so
		// arguments are required.
		getArguments().putString(getString(R.string.dialog_title_key), getString(R.string.trust_viewer_dialog_title));
		getArguments().putString(getString(R.string.dialog_content_key), getString(R.string.trust_viewer_dialog_text, signature));
		getArguments().putString(getString(R.string.ok_button_key), getString(R.string.trust_viewer_dialog_accept));
		getArguments().putString(getString(R.string.negative_button_key), getString(R.string.trust_viewer_dialog_reject));
		
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// The base class handles the cancel first; the rejection is reported afterwards.
		super.onCancel(dialog);
    	((VNCMobileServer) getActivity()).onViewerTrustDecided(false);
	}
}
