package unnamed;

/**
 * Names of the ConnectionRequest parameters the bearers read.
 */
public final class ConnectionParameters {
    /** Bearer name: "L" (listen on TCP), "C" (connect out over TCP), "USB" (listen on the USB
     * tethering network) or "AAP" (Android accessory). */
    public static final String TYPE = "TYPE";
    /** Host or address to listen on or to connect to. */
    public static final String ADDRESS = "ADDRESS";
    /** TCP port to listen on or to connect to. */
    public static final String PORT = "PORT";
}
