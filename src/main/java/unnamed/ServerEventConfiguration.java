/*
 * Immutable value holding locale strings, key counts and two flag words, with bit tests over
 * deviceTriggers and the KeyState view of it.
 */
package unnamed;

/**
 * The server's event configuration sent to the viewer. deviceTriggers holds the key event flags
 * (bit 0 ITU keypad, 1 virtual keyboard trigger, 2 key event listing, 3 event mapping) and, in
 * bits 8 to 15, the number of function keys; eventFlags is the pointer event support, by the order
 * the core takes them.
 */
public class ServerEventConfiguration implements KeyState {
    public final String uiLanguage;
    public final String uiCountry;
    public final String keyboardLanguage;
    public final String keyboardCountry;
    public final int knobKeys;
    public final int deviceKeys;
    public final int multimediaKeys;
    public final int deviceTriggers;
    public final int eventFlags;

    public ServerEventConfiguration(String uiLanguage, String uiCountry, String keyboardLanguage,
                                    String keyboardCountry, int knobKeys, int deviceKeys, int multimediaKeys,
                                    int deviceTriggers, int eventFlags) {
        this.uiLanguage = uiLanguage;
        this.uiCountry = uiCountry;
        this.keyboardLanguage = keyboardLanguage;
        this.keyboardCountry = keyboardCountry;
        this.knobKeys = knobKeys;
        this.deviceKeys = deviceKeys;
        this.multimediaKeys = multimediaKeys;
        this.deviceTriggers = deviceTriggers;
        this.eventFlags = eventFlags;
    }

    public String getUiLanguage() {
        return uiLanguage;
    }

    public String getUiCountry() {
        return uiCountry;
    }

    public String getKeyboardLanguage() {
        return keyboardLanguage;
    }

    public String getKeyboardCountry() {
        return keyboardCountry;
    }

    public int getKnobKeys() {
        return knobKeys;
    }

    public int getDeviceKeys() {
        return deviceKeys;
    }

    public int getMultimediaKeys() {
        return multimediaKeys;
    }

    public int getDeviceTriggers() {
        return deviceTriggers;
    }

    public int getEventFlags() {
        return eventFlags;
    }

    /**
     * Each support test masks one low bit of deviceTriggers; e.g. 0x0305 has bits 0 and 2 set, so
     * the ITU keypad and key event listing tests are true.
     */
    public boolean supportsItuKeypad() {
        return (deviceTriggers & 0x1) != 0;
    }

    public boolean supportsVirtualKeyboardTrigger() {
        return (deviceTriggers & 0x2) != 0;
    }

    public boolean supportsKeyEventListing() {
        return (deviceTriggers & 0x4) != 0;
    }

    public boolean supportsEventMapping() {
        return (deviceTriggers & 0x8) != 0;
    }

    @Override
    public int getKeyEventFlags() {
        // The whole word is returned, so bits 8 to 15, which hold the key count, come along with
        // the flags.
        return deviceTriggers;
    }

    @Override
    public int getKeySymbolCount() {
        // Shift then mask takes bits 8 to 15; e.g. 0x0305 gives 3, and the mask keeps the result
        // from 0 to 255 even for a negative word.
        return (deviceTriggers >> 8) & 0xff;
    }
}
