/*
 * Collects the textual addresses of all network interfaces and keeps those that can be shown in
 * IPv4 URLs.
 */
package jp.calvodor.common.http.server.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;

public class NetworkAddresses {

    private static final String TAG = NetworkAddresses.class.getSimpleName();

    public static String[] getLocalIpAddresses() {

        final Enumeration<NetworkInterface> interfaces;
        try {

            interfaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException e) {

            // Null tells the caller that the interfaces could not be read, unlike an empty array
            // when no address passes the filter.
            return null;
        }

        final ArrayList<String> addresses = new ArrayList<String>();
        while ( interfaces.hasMoreElements() ) {

            final Enumeration<InetAddress> ads = interfaces.nextElement().getInetAddresses();
            while ( ads.hasMoreElements() ) {

                 final String address = ads.nextElement().getHostAddress();
                if (
                    ( address != null )
                        && ( ! "127.0.0.1".equals( address ) )
                        && ( ! "0.0.0.0".equals( address ) )
                        && ( ! address.contains( ":" ) )
                        ) {

                    addresses.add( address );
                }

            }
        }

        return addresses.toArray( new String[ addresses.size() ] );
    }
}
