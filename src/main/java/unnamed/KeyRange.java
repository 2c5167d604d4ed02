/*
 * Defines half-open keycode ranges [start, end), each with its own test of whether a key is active
 * in a KeyState. collect walks the range and adds each key that matchesAt accepts. matchesAt
 * checks membership first, so subclass tests can assume an in-range key. toArray builds a lookup
 * array indexed by key minus start.
 */
package unnamed;

import java.util.Map;
import java.util.Set;

public abstract class KeyRange {

    public static final KeyRange KNOB_KEYS = new KnobKeyRange();
    public static final KeyRange ITU_KEYS = new ItuKeyRange();
    public static final KeyRange DEVICE_KEYS = new DeviceKeyRange();
    public static final KeyRange FUNCTION_KEYS = new FunctionKeyRange();
    public static final KeyRange MULTIMEDIA_KEYS = new MultimediaKeyRange();
    public int start;

    public int end;

    public KeyRange(int minKey, int maxKey) {
        if (minKey >= maxKey) {
            throw new RuntimeException("Minimum keycode must be less than maximum keycode");
        } else {
            start = minKey;
            end = maxKey;
        }
    }

    public void collect(Set<Integer> matchedKeys, KeyState keyState) {
        for (int i = start; i < end; ++i) {
            if (matchesAt(i, keyState)) {
                matchedKeys.add(i);
            }
        }

    }

    public boolean contains(int key) {
        return key >= start && key < end;
    }

    public abstract boolean matches(int key, KeyState keyState);

    public int[] toArray(Map<Integer, Integer> keyMap) {
        // Keys absent from the map leave 0 in their slot. For the ITU range, 0x30000105 mapped to
        // 7 puts 7 at index 5 of a 12-slot array.
        int[] array = new int[end - start];

        for (int i = start; i < end; ++i) {
            if (keyMap.containsKey(i)) {
                array[i - start] = keyMap.get(i);
            }
        }

        return array;
    }

    public final boolean matchesAt(int key, KeyState keyState) {
        return contains(key) && matches(key, keyState);
    }

    public static class KnobKeyRange extends KeyRange {
        public static final int[] BIT_VALUES = {1, 1, 2, 4, 4, 2, 4, 4, 8, 16,
                32, 32, 64, 64, 128, 128};

        public KnobKeyRange() {
            super(0x30000000, 0x30000040);
        }

        @Override
        public boolean matches(int key, KeyState keyState) {
            return (valueFor(key) & keyState.getKnobKeys()) != 0;
        }

        // The low four bits pick the bit value, bits 4-5 pick the byte it is shifted into.
        public final int valueFor(int key) {
            // For 0x30000013, index 3 gives 4 and (0x13 >> 4) & 3 is 1, so the value is 4 << 8 =
            // 1024. The range's 64 keys reach all four bytes.
            return BIT_VALUES[key & 15] << ((key >> 4 & 3) * 8);
        }
    }

    public static class ItuKeyRange extends KeyRange {
        public ItuKeyRange() {
            super(0x30000100, 0x3000010C);
        }

        @Override
        public boolean matches(int key, KeyState keyState) {
            // Every key in this range matches or fails together, depending only on bit 0 of the
            // event flags.
            return (keyState.getKeyEventFlags() & 1) != 0;
        }
    }

    public static class DeviceKeyRange extends KeyRange {
        public DeviceKeyRange() {
            super(0x30000200, 0x30000220);
        }

        @Override
        public boolean matches(int key, KeyState keyState) {
            // This tests bit key - start of the mask. The range has 32 keys, so every shift stays
            // within an int.
            return (keyState.getDeviceKeys() & 1 << key - start) != 0;
        }
    }

    public static class FunctionKeyRange extends KeyRange {
        public FunctionKeyRange() {
            super(0x30000300, 0x30000400);
        }

        @Override
        public boolean matches(int key, KeyState keyState) {
            // A symbol count of 3 matches only the first three keys, 0x30000300 to 0x30000302.
            return key - start < keyState.getKeySymbolCount();
        }
    }

    public static class MultimediaKeyRange extends KeyRange {
        public MultimediaKeyRange() {
            super(0x30000400, 0x3000040A);
        }

        @Override
        public boolean matches(int key, KeyState keyState) {
            return (keyState.getMultimediaKeys() & 1 << key - start) != 0;
        }
    }
}
