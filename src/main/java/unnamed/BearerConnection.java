package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The link a bearer made for one connection. open blocks on the connection thread until the
 * viewer is reached and sets the streams; close may come from any thread and ends a blocked open.
 */
public abstract class BearerConnection {
    public InputStream input;
    public OutputStream output;

    /**
     * What the bearer listens on, or null when it connects out.
     */
    public String getDescription() {
        return null;
    }

    /**
     * The target the bearer connects to, or null.
     */
    public String getLabel() {
        return null;
    }

    public abstract void open() throws CodedException;

    /**
     * Can run twice for one session: once from a requested stop and again from the session's own
     * teardown.
     */
    public abstract void close();
}
