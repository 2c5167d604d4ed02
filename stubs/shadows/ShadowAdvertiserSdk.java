package shadows;

import com.lantarex.advertiser.AdvertiserSdk;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the network advertiser native library's SDK calls (the library can't be had):
 * initialisation succeeds and error codes get a plain description.
 */
@Implements(AdvertiserSdk.class)
public class ShadowAdvertiserSdk {
    @Implementation
    protected static int g() {
        return 0;
    }

    @Implementation
    protected static int j() {
        return 0;
    }

    /**
     * Only codes 0, 1 and 13 have their own text here; any other code reads as "Unknown error"
     * followed by the number.
     */
    @Implementation
    protected static String b(int code) {
        switch (code) {
            case 0: return "Success";
            case 1: return "Invalid parameter";
            case 13: return "Advertiser destroyed";
            default: return "Unknown error " + code;
        }
    }
}
