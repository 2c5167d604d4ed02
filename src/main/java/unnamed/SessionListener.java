package unnamed;

/**
 * Callbacks for a RemoteSession. Each method receives the session that raised it, so one listener
 * can serve several sessions.
 */
public interface SessionListener {
	public void onConnecting(RemoteSession session);

	public void onDisconnected(RemoteSession session);

	public void onError(RemoteSession session, int errorCode,
                        Exception e);

	public void onBooleanPair(RemoteSession session, boolean isOwner,
			boolean isLetterboxed);

	public void onKeyExchange(RemoteSession session, byte[] symmetricKey,
			byte[] macKey);

	public void onStringPair(RemoteSession session, String macAddress, String password);

	public void onConnected(RemoteSession session, String name);

	public void onRunning(RemoteSession session);

	public void onInt(RemoteSession session, int code);

	public void onBytes(RemoteSession session, byte[] data);

	public void onString(RemoteSession session, String text);
}
