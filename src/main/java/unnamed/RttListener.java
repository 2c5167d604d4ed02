/*
 * Callback for round-trip time changes, in whole milliseconds.
 */
package unnamed;

/**
 * Hears the round-trip time a pump estimates, in milliseconds.
 */
public interface RttListener {
    public void onRttChanged(int rtt);
}
