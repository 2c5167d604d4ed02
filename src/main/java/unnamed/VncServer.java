/*
 * Declares the operations the app calls on the server: connection control and acceptance, key,
 * credential and authentication setup, listing and blacklisting of remote controls, feature and
 * mode switches, orientation and context sources, and queries for protocol state and version.
 * Every method is abstract, so behaviour, call order and thread rules come from the
 * implementation. Many methods throw CodedException, which carries a numeric code that callers can
 * act on; resetConnection, setDeviceName, setSecure, destroy and enableFeature, along with the
 * getters other than getRemoteControlInfos, declare no checked exception.
 */
package unnamed;

import java.util.List;

/**
 * The server's API as the app drives it; VncServerImpl implements it.
 */
public abstract class VncServer {
    public abstract void resetConnection(boolean keepRemoteControl);

    public abstract void setClientRotation(int rotation) throws CodedException;

    public abstract void setDeviceName(String name);

    public abstract void setClientLandscape(int landscape) throws CodedException;

    public abstract void registerH264Encoder(ExternalH264Encoder encoder, boolean validateNalus) throws CodedException;

    public abstract void setServerKey(byte[] key) throws CodedException;

    public abstract void acceptConnection(boolean accept) throws CodedException;

    public abstract void setSecure(boolean secure);

    public abstract byte[] loadResource(String pem) throws CodedException;

    public abstract void connect() throws CodedException;

    public abstract void setAuthenticationResult(boolean accepted) throws CodedException;

    public abstract void setRemoteControlBlacklisted(RemoteControlInfo remoteControlInfo, boolean blacklisted)
            throws CodedException;

    public abstract void checkRemoteControls() throws CodedException;

    public abstract void requestConnection(ConnectionRequest request) throws CodedException;

    public abstract void destroy();

    public abstract void enableFeature(int feature, boolean enabled);

    public abstract void setReadOnly(boolean readOnly) throws CodedException;

    public abstract void generateServerKey(int keyBits) throws CodedException;

    public abstract ComponentWatcher getContextInformationSource();

    public abstract OrientationPolicy getOrientationLock();

    public abstract List<RemoteControlInfo> getRemoteControlInfos() throws CodedException;

    public abstract int getProtocolState();

    public abstract String getVersion();

    public abstract void setCredentials(String username, String sessionId) throws CodedException;
}
