/*
 * Builds outgoing TCP connections. createConnection() checks that the request has a non-blank
 * address and returns a SocketConnection with no server socket, so its open() connects out. The
 * address is only trimmed here and stays unresolved. A missing or blank address fails with 60, and
 * so does a bad port.
 */
package unnamed;

import android.content.Context;

import java.net.InetSocketAddress;

/**
 * Bearer "C": connects out over TCP to a listening viewer at the request's address and port
 * (5500 when none).
 */
public class TcpConnectBearer extends Bearer {
    public TcpConnectBearer(Context context) {
        super(context);
    }

    @Override
    public BearerInfo getInfo() {
        return new BearerInfo("C", "TCP connect", "Connects out to a listening viewer over TCP", "1.0");
    }

    @Override
    public BearerConnection createConnection(ConnectionRequest request, VncServerImpl server) throws CodedException {
        String address = request.getParameter(ConnectionParameters.ADDRESS);
        if (address == null || address.trim().isEmpty()) {
            throw new CodedException(60);
        }
        // Resolved on the connection thread when it connects.
        return new SocketConnection(null,
                InetSocketAddress.createUnresolved(address.trim(), SocketConnection.getPort(request, 5500)));
    }
}
