/*
 * Tracks which API states are active as a bit set in state, where bit 2 means event mapping and
 * bit 4 means framebuffer blocking. The add and remove methods set or clear these bits.
 * Framebuffer blocking can nest: blockingDepth counts the open calls, and the flag is cleared only
 * when the count falls back to zero. Clearing a bit that is not set is logged with a readable
 * description from describeFlags, then thrown. reset returns both fields to zero.
 */
package unnamed;

import android.util.SparseArray;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ApiStateTracker {

	public static final Logger LOGGER = Logger
			.getLogger("com.lantarex.serversdk");

	public static final SparseArray<String> EVENT_NAMES = new SparseArray<String>();

	// Flag bits: 2 = event mapping, 4 = framebuffer blocking
	static {
		EVENT_NAMES.put(2, "event mapping");
		EVENT_NAMES.put(4, "framebuffer blocking");
	}

	public int state;
	public int blockingDepth = 0;

	/**
	 * Builds the description in SparseArray key order, so for flags 6 it returns "(event mapping,
	 * framebuffer blocking)". A nonzero value with no named bits, such as 1, gives "()".
	 */
	public final String describeFlags(int flags) {
		if (flags == 0)
			return "(None)";

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < EVENT_NAMES.size(); ++i) {
			int flag = EVENT_NAMES.keyAt(i);
			String name = EVENT_NAMES.valueAt(i);

			if ((flags & flag) == flag) {
				if (sb.length() > 0)
					sb.append(", ");

				sb.append(name);
			}
		}

		sb.insert(0, "(");

		sb.append(")");
		return sb.toString();
	}

	public synchronized void addEventMapping() {
		addFlags(2);
	}

	public synchronized void addFramebufferBlocking() {
		addFlags(4);
		// Example: two adds make the depth 2, and only the second endFramebufferBlocking clears
		// bit 4.
		blockingDepth++;
	}

	/**
	 * Not synchronized itself; it is called from the synchronized methods, which hold the lock for
	 * it.
	 */
	public final void addFlags(int flags) {
		state = (state | flags);
	}

	public synchronized void removeEventMapping() {
		clearFlags(2);
	}

	public final void clearFlags(int flags) {
		// Clearing a flag that is not fully set is treated as a misuse: it is logged and thrown as
		// CodedException without being declared.
		if (!((state & flags) == flags)) {
			CodedException e = new CodedException(2);
			LOGGER.log(
					Level.SEVERE,
					"Invalid API call, expected " + describeFlags(flags)
							+ " but have " + describeFlags(state), e);
			throw sneakyThrow(e);
		}
		// Only the requested bits are cleared; any other bits that are set stay set.
		state = (state & ~flags);
	}

	public synchronized void endFramebufferBlocking() {
		if (--blockingDepth == 0)
			clearFlags(4);
	}

	public synchronized void reset() {
		state = 0;
		blockingDepth = 0;
	}

	/** Throws a checked exception without declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
