/*
 * Decides whether a registered remote feature check is allowed, and receives that check's result.
 */
package unnamed;

/**
 * Answers a remote feature check registered with the server, and hears its result.
 */
public interface FeatureCheckHandler {
    public boolean isAllowed(VncServerImpl server, int checkId);

    public void onResult(VncServerImpl server, int checkId, int result);
}
