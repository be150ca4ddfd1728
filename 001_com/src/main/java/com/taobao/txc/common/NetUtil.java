package com.taobao.txc.common;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Conversions between "ip:port" strings and socket addresses.
 */
public class NetUtil {

    /**
     * "ip:port" of a socket address; other address types give their toString.
     */
    public static String toStringAddress(SocketAddress address) {
        if (address instanceof InetSocketAddress) {
            InetSocketAddress inet = (InetSocketAddress) address;
            // An unresolved address has no InetAddress, so its host string is used as given.
            String host = inet.getAddress() != null ? inet.getAddress().getHostAddress() : inet.getHostString();
            return host + ":" + inet.getPort();
        }
        return String.valueOf(address);
    }

    public static InetSocketAddress toInetSocketAddress(String address) {
        // The split is at the last ':', so a host containing colons keeps everything before the
        // port. An address without ':' gives idx -1, and substring throws.
        int idx = address.lastIndexOf(':');
        String host = address.substring(0, idx);
        int port = Integer.parseInt(address.substring(idx + 1));
        return new InetSocketAddress(host, port);
    }

    /**
     * The four bytes of an IPv4 "ip:port" and the port packed into one number: ip in the high bits,
     * port in the low 16 bits.
     */
    public static long toLong(String address) {
        int idx = address.lastIndexOf(':');
        String[] parts = address.substring(0, idx).split("\\.");
        long value = 0;
        for (String part : parts) {
            value = (value << 8) + Integer.parseInt(part.trim());
        }
        int port = Integer.parseInt(address.substring(idx + 1).trim());
        // The port must be 0 to 65535 to stay within the low 16 bits.
        return (value << 16) + port;
    }

    /**
     * IPv4 address of this host: the local host's address unless it is a loopback one, else the
     * first non-loopback IPv4 address of an interface that is up, else the loopback address.
     */
    public static String getLocalAddress() throws UnknownHostException, SocketException {
        InetAddress local = InetAddress.getLocalHost();
        if (local instanceof Inet4Address && !local.isLoopbackAddress()) {
            return local.getHostAddress();
        }
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            NetworkInterface ni = interfaces.nextElement();
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            Enumeration<InetAddress> addresses = ni.getInetAddresses();
            while (addresses.hasMoreElements()) {
                InetAddress address = addresses.nextElement();
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        // When no interface qualifies, this may be a loopback or IPv6 address.
        return local.getHostAddress();
    }
}
