package unnamed;

import androidx.fragment.app.FragmentManager;

/**
 * Adds nothing to FragmentManager and behaves exactly like it.
 */
public class FragmentManagerImpl extends FragmentManager {
}
