package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * The app's settings, read once at the app's start from the asset settings.ini: section [app]
 * holds the app's switches, section [server] the address and port the server listens on.
 */
public class AppSettings {

    public static IniParser settings = new IniParser();

    public static void load(Context context) {
        IniParser parser = new IniParser();
        try (InputStream stream = context.getAssets().open("settings.ini")) {
            parser.parse(stream);
        } catch (IOException | IniParser.SyntaxException e) {
            Log.e("AppSettings", "Failed to read settings.ini", e);
        }
        // Assigned even when reading failed, so it replaces the earlier settings; lookups of keys
        // this parser lacks then return null.
        settings = parser;
    }

    /**
     * An absent section or key gives null.
     */
    public static String getValue(String sectionName, String key) {
        Hashtable<String, String> section = settings.getSections().get(sectionName);
        return section == null ? null : section.get(key);
    }

    public static boolean isStartOnBootEnabled() {
        // Only the text "true", in any letter case, enables the switch; a missing key or any other
        // text gives false.
        return Boolean.parseBoolean(getValue("app", "start_on_boot"));
    }

    public static String getServerAddress() {
        return getValue("server", "address");
    }

    public static String getServerPort() {
        return getValue("server", "port");
    }
}
