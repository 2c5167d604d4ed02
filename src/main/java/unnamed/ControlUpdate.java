/*
 * Wraps one viewer status integer, with value equality so that listeners can skip repeated
 * updates.
 */
package unnamed;

/**
 * A status update from the viewer that the core hands over and the control listeners receive;
 * compared by value so unchanged updates are not passed on.
 */
public class ControlUpdate {
    public final int status;

    public ControlUpdate(int status) {
        this.status = status;
    }

    public ControlUpdate(ControlUpdate other) {
        this(other.status);
    }

    /**
     * Two updates are equal exactly when their status values match.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof ControlUpdate && ((ControlUpdate) o).status == status;
    }

    /**
     * The status itself is the hash, which keeps hashCode consistent with equals.
     */
    @Override
    public int hashCode() {
        return status;
    }
}
