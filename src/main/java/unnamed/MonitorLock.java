package unnamed;

/**
 * Marks the object whose monitor guards the activity monitor's state.
 */
public interface MonitorLock {
}
