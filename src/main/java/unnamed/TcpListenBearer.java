/*
 * Builds listening TCP connections. createConnection() binds the server socket immediately, so a
 * bind failure surfaces as 20 when the connection is created, not when it is opened. A bad port
 * fails with 60.
 */
package unnamed;

import android.content.Context;

/**
 * Bearer "L": listens on TCP at the request's address (every interface when none) and port
 * (5900 when none) for one viewer.
 */
public class TcpListenBearer extends Bearer {
    public TcpListenBearer(Context context) {
        super(context);
    }

    @Override
    public BearerInfo getInfo() {
        return new BearerInfo("L", "TCP listen", "Waits for a viewer to connect over TCP", "1.0");
    }

    @Override
    public BearerConnection createConnection(ConnectionRequest request, VncServerImpl server) throws CodedException {
        return SocketConnection.listen(request.getParameter(ConnectionParameters.ADDRESS),
                SocketConnection.getPort(request, 5900));
    }
}
