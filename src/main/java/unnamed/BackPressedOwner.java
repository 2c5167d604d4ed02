package unnamed;

import androidx.activity.OnBackPressedDispatcher;

/**
 * A lifecycle source that also provides a back-press dispatcher.
 */
public interface BackPressedOwner extends LifecycleSource {
    OnBackPressedDispatcher getOnBackPressedDispatcher();
}
