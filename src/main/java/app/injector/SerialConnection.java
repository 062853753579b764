/*
 * Opens the bench link on a serial port and passes its streams to the inherited frame reader and
 * sender. If the port cannot be opened, nothing is started and the link stays not ready. The DTR
 * methods act only once a port object exists.
 */
package app.injector;

import java.util.concurrent.BlockingQueue;

import com.fazecast.jSerialComm.SerialPort;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The bench over a serial port (jSerialComm, 115200 8N1). */
public class SerialConnection extends AbstractConnection {
    private static final Logger LOG = LoggerFactory.getLogger(SerialConnection.class);
    private SerialPort port;

    public SerialConnection(String name, BlockingQueue<int[]> queue) {
        super(queue);
        try {
            port = SerialPort.getCommPort(name);
            port.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            // Blocking reads with no time-out make the reader thread wait until bytes arrive or
            // the port is closed.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_BLOCKING, 0, 0);
            if (port.openPort()) {
                in = port.getInputStream();
                out = port.getOutputStream();
                startReader(name);
            } else {
                LOG.error("Не удалось открыть порт {}", name);
            }
        } catch (RuntimeException e) {
            LOG.error("Не удалось открыть порт {}: {}", name, e.getMessage());
        }
    }

    /** DTR on: the unit talks in its normal mode. */
    public void beginSession() {
        if (port != null) port.setDTR();
    }

    /** DTR off: the unit's loader listens. */
    public void endSession() {
        if (port != null) port.clearDTR();
    }

    public void close() {
        // ready is cleared before the port closes, so the reader's resulting read failure is not
        // logged.
        ready = false;
        if (port != null) port.closePort();
    }
}
