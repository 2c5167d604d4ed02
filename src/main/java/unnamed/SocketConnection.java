/*
 * Carries one TCP stream for a bearer in one of two modes, chosen by which constructor argument is
 * non-null: a bound server socket that accepts a single viewer, or a target that open() connects
 * to. open() blocks until a socket exists and then sets the inherited input and output streams.
 * close() may run on another thread at any time, and the volatile socket and closed fields let it
 * end an accept or connect in progress. Binding and opening failures become CodedException 20, and
 * a bad port parameter becomes 60.
 */
package unnamed;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * A TCP link: either accepts one viewer on a bound server socket, or connects out to a target.
 */
public class SocketConnection extends BearerConnection {
    public final ServerSocket serverSocket;
    public final InetSocketAddress target;
    public volatile Socket socket;
    /**
     * close() sets this first; open() checks it after publishing the socket, so a close that ran
     * before the assignment still makes open() fail instead of leaving a live socket.
     */
    public volatile boolean closed;

    public SocketConnection(ServerSocket serverSocket, InetSocketAddress target) {
        this.serverSocket = serverSocket;
        this.target = target;
    }

    /**
     * Binds a server socket for a listening bearer; a null address listens on every interface.
     */
    public static SocketConnection listen(String address, int port) throws CodedException {
        try {
            ServerSocket serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(address == null ? new InetSocketAddress(port) : new InetSocketAddress(address, port));
            return new SocketConnection(serverSocket, null);
        } catch (IOException e) {
            throw new CodedException(20, e);
        }
    }

    public static int getPort(ConnectionRequest request, int defaultPort) throws CodedException {
        String port = request.getParameter(ConnectionParameters.PORT);
        try {
            // The value is trimmed before parsing, so " 5901 " gives 5901. A missing parameter
            // gives the default, and text that is not an integer, such as "59x", fails with 60.
            return port == null ? defaultPort : Integer.parseInt(port.trim());
        } catch (NumberFormatException e) {
            throw new CodedException(60, e);
        }
    }

    @Override
    public String getDescription() {
        // Describes the listening side as its bound address and its actual local port, so a
        // request for port 0 shows the port the system chose. An outgoing connection has no
        // description.
        return serverSocket == null ? null
                : serverSocket.getInetAddress().getHostAddress() + ":" + serverSocket.getLocalPort();
    }

    @Override
    public String getLabel() {
        // getHostString gives the host as it was given, without a reverse lookup; a listening
        // connection has no label.
        return target == null ? null : target.getHostString() + ":" + target.getPort();
    }

    @Override
    public void open() throws CodedException {
        try {
            Socket s;
            if (serverSocket != null) {
                // One viewer per connection: the server socket closes once it has one.
                s = serverSocket.accept();
                serverSocket.close();
            } else {
                // The socket is published before the blocking connect, so a close() from another
                // thread can close it and end the connect with an IOException.
                s = new Socket();
                socket = s;
                if (closed) {
                    throw new IOException("closed");
                }
                // A new InetSocketAddress is built from the host string, so the name is resolved
                // here, on the thread calling open(), even when the target was created unresolved.
                s.connect(new InetSocketAddress(target.getHostString(), target.getPort()));
            }
            // In the accept case the socket is published only here. The closed check that follows
            // catches a close() that ran between accept returning and this assignment.
            socket = s;
            if (closed) {
                throw new IOException("closed");
            }
            // Turns off Nagle's algorithm, so small protocol messages are sent at once instead of
            // being held back to be combined.
            s.setTcpNoDelay(true);
            input = s.getInputStream();
            output = s.getOutputStream();
        } catch (IOException e) {
            // Closes both sockets and marks the connection closed, so a failed open leaves nothing
            // bound or connected.
            close();
            throw new CodedException(20, e);
        }
    }

    @Override
    public void close() {
        closed = true;
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
            Socket s = socket;
            if (s != null) {
                s.close();
            }
        } catch (IOException e) {
            // Already closed.
        }
    }
}
