/*
 * Network helpers: a connectivity check through ConnectivityManager and a one-shot UDP send.
 */
package com.weltaria.common.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

public class NetHelper {

    /**
     * False when the service is unavailable, when there is no active network, or when that network
     * is not connected.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Sends one UDP datagram to the domain, or to the ip when the domain does not resolve. */
    public static void send(String data, String domain, String ip, int port) throws IOException {
        // Both lookups block, so this does not belong on the Android main thread. The ip is tried
        // only when the domain lookup throws UnknownHostException; an unresolvable ip or a send
        // failure propagates as IOException.
        InetAddress address;
        try {
            address = InetAddress.getByName(domain);
        } catch (UnknownHostException e) {
            address = InetAddress.getByName(ip);
        }
        // The payload is the data's UTF-8 bytes. UDP confirms no delivery, and the socket is
        // closed after the one send.
        byte[] bytes = data.getBytes(StandardCharsets.UTF_8);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, address, port));
        }
    }
}
