package unnamed;

/**
 * The key support an event configuration declares, as KeyRange reads it: knob key bits, key
 * event flags (bit 0 ITU keypad), device key bits, function key count and multimedia key bits.
 */
public interface KeyState {
    public int getBitValues();

    public int getFlagBits();

    public int getModeBits();

    public int getCount();

    public int getMaskBits();
}
