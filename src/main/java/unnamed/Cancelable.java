package unnamed;

/**
 * Something that {@link CancelableGroup#cancelAll()} can cancel.
 */
public interface Cancelable {
    void cancel();
}
