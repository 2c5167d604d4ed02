/*
 * Supplies profiles to the app; because it has no stored data, it always returns an empty list.
 */
package unnamed;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Default {@link ResourceProvider}. The tree holds no stored profile data for it, so it provides
 * no profiles.
 */
public class EncryptedMessageProvider implements ResourceProvider {

    @Override
    public List<Profile> getProfiles(Context context) {
        // An immutable empty list, so callers cannot add profiles to it.
        return Collections.emptyList();
    }
}
