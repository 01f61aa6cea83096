// Stand-in for a network time server (outside servers are not reachable here): a minimal SNTP
// server on UDP that answers each client request with this machine's clock.
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class SntpServer {
    private static final long OFFSET_1900_TO_1970 = 2208988800L;

    private final DatagramSocket mSocket;

    /** Listens on 127.0.0.1:port and answers on its own thread until stopped. */
    public SntpServer(int port) throws SocketException {
        mSocket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "sntp-standin");
        thread.setDaemon(true);
        thread.start();
    }

    public void stop() {
        mSocket.close();
    }

    private static void putTimestamp(byte[] b, int at, long millis) {
        long seconds = millis / 1000 + OFFSET_1900_TO_1970;
        long fraction = (millis % 1000) * 0x100000000L / 1000;
        for (int i = 0; i < 4; i++) {
            b[at + i] = (byte) (seconds >> (24 - 8 * i));
            b[at + 4 + i] = (byte) (fraction >> (24 - 8 * i));
        }
    }

    private void serve() {
        byte[] request = new byte[48];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(request, request.length);
                mSocket.receive(in);
                long received = System.currentTimeMillis();
                byte[] reply = new byte[48];
                int version = (request[0] >> 3) & 7;
                reply[0] = (byte) ((version << 3) | 4);     // no leap warning, server mode
                reply[1] = 1;                               // stratum 1
                reply[2] = request[2];                      // poll interval
                reply[3] = (byte) -20;                      // precision about a microsecond
                reply[12] = 'L';                            // reference id "LOCL"
                reply[13] = 'O';
                reply[14] = 'C';
                reply[15] = 'L';
                putTimestamp(reply, 16, received);          // reference time
                System.arraycopy(request, 40, reply, 24, 8); // originate = the client's transmit
                putTimestamp(reply, 32, received);          // receive time
                putTimestamp(reply, 40, System.currentTimeMillis()); // transmit time
                mSocket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (java.io.IOException e) {
                // closed, or one bad packet: go on until stopped
            }
        }
    }
}
