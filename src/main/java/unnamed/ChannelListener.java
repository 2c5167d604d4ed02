package unnamed;

/**
 * Callbacks for a peer in a session: incoming data and enable changes.
 */
public interface ChannelListener {
    public void onDataReceived(RemoteSession session, ExtensionPeer peer, byte[] data, int offset, int length);

    public void onStateChanged(RemoteSession session, ExtensionPeer peer, boolean enabled);
}
