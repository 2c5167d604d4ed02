/*
 * Callbacks the advertiser raises for readiness, state errors, peers added or removed,
 * authentication requests and error text.
 */
package unnamed;

/**
 * Events from the network advertiser, delivered through AdvertiserBridge.
 */
public interface ConnectionEventListener {
    void onReady();

    void onStateChanged(int error);

    void onPeerRemoved(String name);

    void onPeerAdded(String address, int port);

    void onAuthRequest(String name, int version, String address);

    void onError(String text);
}
