package app.injector;

import java.util.concurrent.BlockingQueue;

public class SerialConnection extends AbstractConnection {
    public SerialConnection(String port, BlockingQueue<int[]> queue) { }
    public void beginSession() { }
    public void endSession() { }
    public boolean send(int[] frame) { return false; }
    public boolean isReady() { return false; }
    public void close() { }
}
