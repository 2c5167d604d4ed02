/*
 * Plain mutable peer record; enabled starts false until set.
 */
package unnamed;

public class ConnectionInfo implements ExtensionPeer {
    public ChannelListener listener;
    public int id;
    public boolean enabled = false;
    public String name;
}
