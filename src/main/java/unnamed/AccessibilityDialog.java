/*
 * Shows a dialog that leads the user to the system accessibility settings. onCreate writes the
 * title, message, button labels and a stay-awake flag into the fragment's arguments before handing
 * over to the base dialog class. The positive button starts the settings screen and then dismisses
 * the dialog.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.renvetro.mmlink.R;

public class AccessibilityDialog extends AlertDialogFragment {
    public static final Intent accessibilitySettingsIntent =
        new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS);

    @Override
    public void onPositiveButtonClicked() {
        try {
            getActivity().startActivity(accessibilitySettingsIntent);
        } catch (ActivityNotFoundException e) {
            // Where no activity handles the settings action, the failure is only logged, and the
            // dialog is still dismissed below.
            Log.e("VNCMobileServer", "Unable to start accessibility settings activity");
        }
        dismiss();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        getArguments().putBoolean(getString(R.string.stay_awake_key), true);
        getArguments().putString(getString(R.string.dialog_title_key), getString(R.string.accessibility_dialog_title));
        getArguments().putString(getString(R.string.dialog_content_key), getString(R.string.accessibility_dialog_text));
        getArguments().putString(getString(R.string.ok_button_key), getString(R.string.accessibility_dialog_accept));
        getArguments().putString(getString(R.string.negative_button_key),getString(R.string.accessibility_dialog_reject));

        super.onCreate(savedInstanceState);
    }
}
