package unnamed;

/**
 * Handle of one extension channel, returned by RemoteSession.registerExtension and passed back
 * with every message and state change.
 */
public interface ExtensionPeer {
}
