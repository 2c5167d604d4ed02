/*
 * Relays calls to the ConnectionEventListener, each method invoking exactly one listener method
 * with its arguments unchanged. reportError first releases one count of the advertiser's multicast
 * lock, so an error that is reported ends the lock that start() took. Without that release, the
 * lock would stay held until stop() or close().
 */
package com.lantarex.advertiser;

import unnamed.ConnectionEventListener;

public class AdvertiserBridge {
    public NetworkAdvertiser advertiser;
    public ConnectionEventListener listener;
    public AdvertiserBridge(NetworkAdvertiser advertiser, ConnectionEventListener listener)
    {
        this.advertiser = advertiser;
        this.listener = listener;
    }
    public void stop() {
        listener.onReady();
    }
    public void reportError(int error) {
        advertiser.releaseMulticastLock();
        listener.onStateChanged(error);
    }
    public void sendName(String name) {
        listener.onPeerRemoved(name);
    }
    public void sendAddress(String address, int port) {
        listener.onPeerAdded(address, port);
    }
    public void sendRecord(String name, int version, String address) {
        listener.onAuthRequest(name, version, address);
    }
    public void sendText(String text) { listener.onError(text); }
}
