package unnamed;

/**
 * The viewer's event configuration, as the core hands it over. keyEventBits holds the key event
 * flags (bit 0 ITU keypad, 1 virtual keyboard trigger, 2 key event listing, 3 event mapping; all
 * four deprecated from version 1.3) and, in bits 8 to 15, the number of function keys.
 */
public class ClientEventConfiguration implements KeyState {
    public final int knobKeys;
    public final int deviceKeys;
    public final int multimediaKeys;
    public final int keyEventBits;
    public final int pointerBits;

    public ClientEventConfiguration(int knobKeys, int deviceKeys, int multimediaKeys, int keyEventBits,
                                    int pointerBits) {
        this.knobKeys = knobKeys;
        this.deviceKeys = deviceKeys;
        this.multimediaKeys = multimediaKeys;
        this.keyEventBits = keyEventBits;
        this.pointerBits = pointerBits;
    }

    public int getKnobKeys() {
        return knobKeys;
    }

    public int getDeviceKeys() {
        return deviceKeys;
    }

    /**
     * Gives the same raw value as getKeyEventFlags, including the function-key count bits.
     */
    public int getDeprecatedKeyBits() {
        return keyEventBits;
    }

    public int getPointerBits() {
        return pointerBits;
    }

    public int getKeySymbolCount() {
        // Shifts the flag byte out and masks one byte, so the count runs from 0 to 255. Example:
        // keyEventBits 0x0C09 gives 0x0C, which is 12 function keys.
        return (keyEventBits >> 8) & 0xff;
    }

    public boolean supportsEventMapping() {
        // Tests only bit 3. With 0x0C09 the low nibble 9 has bit 3 set, so the result is true.
        return (keyEventBits & 0x8) != 0;
    }

    @Override
    public int getKeyEventFlags() {
        return keyEventBits;
    }

    @Override
    public int getMultimediaKeys() {
        return multimediaKeys;
    }
}
