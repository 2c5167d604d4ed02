package unnamed;

/**
 * Environments, each marked whether it is the production one.
 */
public enum Environment {
    PRODUCTION(true),
    /**
     * Only PRODUCTION has production set to true.
     */
    STAGING(false);

    public final boolean production;

    Environment(boolean production) {
        this.production = production;
    }
}
