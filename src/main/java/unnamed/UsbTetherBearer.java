/*
 * Builds a listening connection bound only to the USB tethering interface. getUsbAddress() walks
 * the tethered interface names, keeps those that exist as network interfaces and match a USB
 * tethering pattern, and returns the first IPv4 address found. createConnection() binds at that
 * address. It fails with 20 when no address is found, when the interfaces cannot be read, or when
 * binding fails.
 */
package unnamed;

import android.content.Context;
import android.net.ConnectivityManager;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Bearer "USB": listens on TCP at the device's address on the USB tethering network (port 5900
 * when the request names none). Without USB tethering the connection fails with 20.
 */
public class UsbTetherBearer extends Bearer {
    public UsbTetherBearer(Context context) {
        super(context);
    }

    @Override
    public BearerInfo getInfo() {
        return new BearerInfo("USB", "USB tethering", "Waits for a viewer on the USB tethering network", "1.0");
    }

    @Override
    public BearerConnection createConnection(ConnectionRequest request, VncServerImpl server) throws CodedException {
        String address = getUsbAddress();
        if (address == null) {
            throw new CodedException(20, "USB tethering is not active");
        }
        return SocketConnection.listen(address, SocketConnection.getPort(request, 5900));
    }

    /**
     * The IPv4 address of the first tethered interface that is a USB one, or null.
     */
    public String getUsbAddress() throws CodedException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            for (String iface : TetheringUtils.getTetheredInterfaces(cm)) {
                NetworkInterface ni = NetworkInterface.getByName(iface);
                // Each interface is tested on its own, so the pattern list is fetched once per
                // tethered interface.
                if (ni == null || !TetheringUtils.isUsbTethered(new String[] {iface}, context)) {
                    continue;
                }
                for (InetAddress a : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped, so an interface with only IPv6 addresses yields
                    // nothing and the search moves on.
                    if (a instanceof Inet4Address) {
                        return a.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            throw new CodedException(20, e);
        }
        return null;
    }
}
