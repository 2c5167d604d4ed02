package unnamed;

import java.util.Vector;

/**
 * Represents a collection of RectFilters capable of checking whether a
 * given rectangle should be sent by the server
 */
public class RectFilterSet {
    public Vector<RectFilter> filters = new Vector<>();

    public boolean matches(boolean isClipboardScroll, FramebufferUpdate.RectInfo info, boolean isDeviceCursorActive,
                           boolean isCursorVisible) {

        int enc = info.encoding;

        // Bit 0 is clipboard scroll, bit 1 device cursor active, bit 2 cursor visible. All three
        // set gives 7.
        int flags = 0;
        if (isClipboardScroll) {
            flags |= 1;
        }
        if (isDeviceCursorActive) {
            flags |= 1 << 1;
        }
        if (isCursorVisible) {
            flags |= 1 << 2;
        }

        // Any one matching filter is enough. An empty set matches nothing.
        for (RectFilter filter : filters) {
            if (filter.matches(enc, flags))
                return true;
        }

        return false;
    }
}
