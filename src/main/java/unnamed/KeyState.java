/*
 * Getters only: each returns either a bit set or a count, and nothing here limits their ranges or
 * ties them together.
 */
package unnamed;

/**
 * The key support an event configuration declares, as KeyRange reads it: knob key bits, key
 * event flags (bit 0 ITU keypad), device key bits, function key count and multimedia key bits.
 */
public interface KeyState {
    public int getKnobKeys();

    public int getKeyEventFlags();

    public int getDeviceKeys();

    public int getKeySymbolCount();

    public int getMultimediaKeys();
}
