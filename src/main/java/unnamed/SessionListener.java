package unnamed;

/**
 * Callbacks for a RemoteSession. Each method receives the session that raised it, so one listener
 * can serve several sessions.
 */
public interface SessionListener {
	public void onOpened(RemoteSession session);

	public void onClosed(RemoteSession session);

	public void onError(RemoteSession session, int errorCode,
                        Exception e);

	public void onFlagsChanged(RemoteSession session, boolean isOwner,
			boolean isLetterboxed);

	public void onKeysChanged(RemoteSession session, byte[] symmetricKey,
			byte[] macKey);

	public void onPairChanged(RemoteSession session, String macAddress, String password);

	public void onNameChanged(RemoteSession session, String name);

	public void onPaused(RemoteSession session);

	public void onCodeReceived(RemoteSession session, int code);

	public void onDataReceived(RemoteSession session, byte[] data);

	public void onTextReceived(RemoteSession session, String text);
}
