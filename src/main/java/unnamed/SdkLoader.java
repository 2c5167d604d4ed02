/*
 * Each load call tries the native library; a missing library is logged as severe and not rethrown,
 * so the caller carries on without it.
 */
package unnamed;

import java.util.logging.Logger;

/**
 * Loads the network advertiser's native library.
 */
public class SdkLoader {
    public static final Logger logger = Logger.getLogger("com.lantarex.networkadvertisersdk");

    public void load() {
        try {
            System.loadLibrary("networkadvertisersdk");
        } catch (UnsatisfiedLinkError e) {
            logger.severe("Failed to load the network advertiser native library");
        }
    }
}
