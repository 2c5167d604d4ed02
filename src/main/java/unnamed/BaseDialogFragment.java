package unnamed;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * Base of the app's dialogs. Their options (such as the stay-awake key) travel in the arguments.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * The arguments, or an empty Bundle for a dialog created without any.
     */
    public Bundle getArgumentsOrEmpty() {
        Bundle args = getArguments();
        return args != null ? args : Bundle.EMPTY;
    }
}
