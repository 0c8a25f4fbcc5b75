// Stand-in for the host platform's network address utility: a run is on this machine.
package kd.bos.util;

import java.net.InetAddress;

public class NetAddressUtils {
    public static String getLocalIpAddress() {
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
