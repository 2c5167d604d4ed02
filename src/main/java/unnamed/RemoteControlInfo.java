/*
 * Capabilities of an available remote control: whether it can inject motion events and key events.
 */
package unnamed;

/**
 * An available remote control service, as checkRemoteControls lists it.
 */
public interface RemoteControlInfo {
    public boolean supportsMotionInjection();

    public boolean supportsKeyInjection();
}
