/*
 * Opens the bench link as a TCP client and hands the socket's streams to the inherited frame
 * reader and sender. A failed connect leaves the link not ready.
 */
package app.injector;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The bench over TCP, address "host:port". */
public class CommandSender extends AbstractConnection {
    private static final Logger LOG = LoggerFactory.getLogger(CommandSender.class);
    private final Socket socket = new Socket();

    public CommandSender(String hostPort, BlockingQueue<int[]> queue) {
        super(queue);
        // Splitting at the last colon lets the host part contain colons. A parse error, a refused
        // connect or a connect slower than 1000 ms is logged below, and the reader is never
        // started.
        int colon = hostPort.lastIndexOf(':');
        try {
            socket.connect(new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1))), 1000);
            socket.setTcpNoDelay(true);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            startReader(hostPort);
        } catch (IOException | RuntimeException e) {
            LOG.error("Не удалось подключиться к стенду {}: {}", hostPort, e.getMessage());
        }
    }

    public void close() {
        ready = false;
        try {
            socket.close();
        } catch (IOException e) {
            LOG.warn("", e);
        }
    }
}
