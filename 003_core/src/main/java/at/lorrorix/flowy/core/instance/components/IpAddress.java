package at.lorrorix.flowy.core.instance.components;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

import org.springframework.stereotype.Component;

/**
 * Finds the address under which this instance is reachable in its network.
 */
@Component
public class IpAddress {

    /**
     * The first IPv4 address of an interface that is up and not loopback or virtual; the loopback
     * address when there is none.
     */
    public String lookup() throws SocketException {
        for (final NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback() || networkInterface.isVirtual()) {
                continue;
            }
            for (final InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
