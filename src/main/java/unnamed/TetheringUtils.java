/*
 * Reads the tethered interface names and the USB tethering name patterns from ConnectivityManager
 * by method name through reflection. call() turns any failure or null result into an empty array,
 * so callers never see null and simply find no matches.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Tethering state through ConnectivityManager's hidden queries, called by reflection; where they
 * are missing, nothing counts as tethered.
 */
public class TetheringUtils {

    public static String[] getTetheredInterfaces(ConnectivityManager connectivityManager) {
        return call(connectivityManager, "getTetheredIfaces");
    }

    /**
     * True when one of the interfaces matches a USB tethering interface pattern.
     */
    public static boolean isUsbTethered(String[] interfaces, Context context) {
        // The patterns are fetched again on every call, from the context's ConnectivityManager.
        String[] usbRegexs = call((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE),
                "getTetherableUsbRegexs");
        for (String iface : interfaces) {
            for (String regex : usbRegexs) {
                // matches() requires the whole name to fit the pattern, so a pattern "usb\\d"
                // matches "usb0" but not "myusb0".
                if (iface.matches(regex)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String[] call(ConnectivityManager connectivityManager, String method) {
        try {
            // getMethod finds only public methods with no parameters. A result that is not a
            // String[] fails the cast with a ClassCastException, which is caught with the other
            // runtime errors.
            String[] result = (String[]) ConnectivityManager.class.getMethod(method).invoke(connectivityManager);
            return result != null ? result : new String[0];
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.w("TetheringUtils", "Unable to call " + method, e);
            return new String[0];
        }
    }
}
