package unnamed;

import android.content.Context;

/**
 * One transport to the viewer. BearerRegistry creates it through a public (Context) constructor.
 */
public abstract class Bearer {
    public Context context;

    public Bearer(Context context) {
        this.context = context;
    }

    public abstract BearerInfo getInfo();

    public abstract BearerConnection createConnection(ConnectionRequest request, VncServerImpl server)
            throws CodedException;
}
