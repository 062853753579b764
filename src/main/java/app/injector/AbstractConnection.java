package app.injector;

public abstract class AbstractConnection {
    public abstract boolean send(int[] frame);
    public abstract boolean isReady();
    public abstract void close();
}
