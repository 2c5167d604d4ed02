/*
 * CONNECTION carries mode true and PERIODIC false; only that boolean is handed on.
 */
package unnamed;

/**
 * What an online licence check is run for; mode is passed to the core.
 */
public enum OlcTrigger {
    CONNECTION(true),
    PERIODIC(false);

    public final boolean mode;

    OlcTrigger(boolean mode) {
        this.mode = mode;
    }
}
