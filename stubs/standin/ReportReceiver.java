/*
 * Stand-in for the report server: a UDP receiver on 127.0.0.1 that keeps and prints each report that arrives.
 */
package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A daemon thread decodes each datagram as UTF-8 from one 8192-byte buffer, so longer datagrams
 * are cut; stop closes the socket, ending that thread.
 */
public class ReportReceiver {
    private final DatagramSocket socket;
    public final List<String> reports = new CopyOnWriteArrayList<>();

    public ReportReceiver(int port) throws IOException {
        socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public void start() {
        Thread receiver = new Thread(() -> {
            byte[] buffer = new byte[8192];
            while (!socket.isClosed()) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                } catch (IOException e) {
                    return;
                }
                String report = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                reports.add(report);
                System.out.println("[report server] " + report);
            }
        }, "report-receiver");
        receiver.setDaemon(true);
        receiver.start();
    }

    public void stop() {
        socket.close();
    }
}
