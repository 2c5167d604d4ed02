/*
 * Callback interface for a remote session's lifecycle: connecting, listening, connected, running,
 * disconnected and errors. It also covers credential requests and receipt, key exchange, server
 * key generation and remote-control check results. Each callback receives the RemoteSession it
 * concerns.
 */
package unnamed;

public interface SessionListener {
	public void onConnecting(RemoteSession session);

	public void onDisconnected(RemoteSession session);

	public void onError(RemoteSession session, int errorCode,
                        Exception e);

	public void onCredentialsRequested(RemoteSession session, boolean isOwner,
			boolean isLetterboxed);

	public void onKeyExchange(RemoteSession session, byte[] sessionKey,
			byte[] remoteKey);

	public void onCredentialsReceived(RemoteSession session, String username, String password);

	public void onConnected(RemoteSession session, String name);

	public void onRunning(RemoteSession session);

	public void onRemoteControlCheckResult(RemoteSession session, int result);

	public void onServerKeyGenerated(RemoteSession session, byte[] key);

	public void onListening(RemoteSession session, String address);
}
