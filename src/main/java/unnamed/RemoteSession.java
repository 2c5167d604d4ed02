/*
 * Session operations: register an extension with a channel listener, send a byte range to its
 * peer, and reset the connection; the first two can throw CodedException.
 */
package unnamed;

/**
 * A server session as extensions and session listeners see it.
 */
public interface RemoteSession {
    public ExtensionPeer registerExtension(String name, ChannelListener listener) throws CodedException;

    public void sendExtensionMessage(ExtensionPeer peer, byte[] data, int offset, int length) throws CodedException;

    public void resetConnection();
}
