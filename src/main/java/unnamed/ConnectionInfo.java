package unnamed;

public class ConnectionInfo implements ChannelHandle {
    public ChannelListener peer;
    public int sessionId;
    /**
     * Starts false for every new connection.
     */
    public boolean authenticated = false;
    public String name;
}
