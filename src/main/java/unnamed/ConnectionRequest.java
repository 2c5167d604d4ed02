/*
 * Holds the named string parameters for one connection in a Hashtable, which the bearers read back
 * by name.
 */
package unnamed;

import java.util.Hashtable;

/**
 * Parameters of a connection, keyed by the names in ConnectionParameters.
 */
public class ConnectionRequest {
    public final Hashtable<String, String> parameters = new Hashtable<String, String>();

    /**
     * Returns null when the parameter was never set.
     */
    public String getParameter(String name) {
        return parameters.get(name);
    }

    /**
     * Returns this so calls can be chained; as with any Hashtable, a null name or value throws
     * NullPointerException.
     */
    public ConnectionRequest setParameter(String name, String value) {
        parameters.put(name, value);
        return this;
    }

    @Override
    public String toString() {
        return parameters.toString();
    }
}
