/*
 * Carries length-prefixed frames between the program and the bench over whatever byte streams a
 * subclass opens. A subclass sets in and out, then calls startReader. From then on a daemon thread
 * decodes each incoming frame into an int array of byte values 0–255 and adds it to the queue
 * given at construction. send encodes and writes outgoing frames under the object's lock. The
 * volatile ready flag is shared by the reader, send and close; clearing it stops the reader and
 * makes send refuse.
 */
package app.injector;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A link to the bench: each frame on the wire is a 2-byte length (big-endian) followed by that many bytes. */
public abstract class AbstractConnection {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractConnection.class);
    private final BlockingQueue<int[]> queue;
    protected InputStream in;
    protected OutputStream out;
    protected volatile boolean ready;

    protected AbstractConnection(BlockingQueue<int[]> queue) {
        this.queue = queue;
    }

    /** Starts the thread that hands every received frame to the queue. */
    protected void startReader(String name) {
        ready = true;
        Thread reader = new Thread(() -> {
            try {
                DataInputStream data = new DataInputStream(in);
                // Clearing ready only ends the loop once the blocking read returns or fails, for
                // example when close shuts the stream.
                while (ready) {
                    int[] frame = new int[data.readUnsignedShort()];
                    for (int i = 0; i < frame.length; i++) {
                        frame[i] = data.readUnsignedByte();
                    }
                    queue.add(frame);
                }
            } catch (IOException e) {
                // Subclasses clear ready before closing the stream, so the exception that close
                // causes is not logged; a break while still ready is.
                if (ready) LOG.warn("Связь со стендом {} прервана: {}", name, e.getMessage());
            }
            ready = false;
        }, "link-" + name);
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized boolean send(int[] frame) {
        if (!ready) return false;
        // Only the low 8 bits of each value are sent, after a big-endian length, so values are
        // expected in 0–255.
        byte[] bytes = new byte[frame.length + 2];
        bytes[0] = (byte) (frame.length >> 8);
        bytes[1] = (byte) frame.length;
        for (int i = 0; i < frame.length; i++) bytes[i + 2] = (byte) frame[i];
        try {
            out.write(bytes);
            out.flush();
            return true;
        } catch (IOException e) {
            LOG.warn("Не удалось отправить: {}", e.getMessage());
            ready = false;
            return false;
        }
    }

    public boolean isReady() {
        return ready;
    }

    public abstract void close();
}
