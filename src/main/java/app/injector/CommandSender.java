package app.injector;

import java.util.concurrent.BlockingQueue;

public class CommandSender extends AbstractConnection {
    public CommandSender(String hostPort, BlockingQueue<int[]> queue) { }
    public boolean send(int[] frame) { return false; }
    public boolean isReady() { return false; }
    public void close() { }
}
