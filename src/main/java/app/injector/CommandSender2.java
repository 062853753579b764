/*
 * Drives the injector and pump bench through one connection, one command at a time. Each command
 * builds a frame, claims the single command slot in startCommand, sends it and waits in await for
 * the next frame from the bench. A daemon thread takes frames from the queue the connection fills,
 * updates the public fields in handle, and only then publishes the frame as the answer. set
 * accepts only a lone ACK; get accepts a reply that echoes its code. Listeners learn of changes
 * through property change events.
 */
package app.injector;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.NumberUtil;

/**
 * The bench driver. A command: startCommand(name) (false while another one is in flight), sender.send(frame),
 * awaitResponse(name) (false after the time-out); the reader thread handles each frame the bench sends (handle()).
 * Frames: {0x56, code, 16-bit values...} sets, answered {0x11} or {0x1E, error codes...};
 * {0x57, code, args...} asks, answered {0x57, code, 16-bit values...}; {0x10} asks the firmware version, answered {0x70, ...}.
 */
public class CommandSender2 {
    public static final Logger LOG = LoggerFactory.getLogger(CommandSender2.class);
    /**
     * These are the group bytes: SET and GET lead outgoing frames, and ACK and NAK lead replies to
     * SET.
     */
    static final int ACK = 0x11, NAK = 0x1E, SET = 0x56, GET = 0x57;
    /**
     * TIMEOUT bounds both the wait for a reply and how long a command may hold the slot. BUSY_WAIT
     * is how long startCommand waits for a busy slot to come free.
     */
    static final long TIMEOUT = 1000, BUSY_WAIT = 300;
    public boolean paused, busy4, enabled2, standConnected;
    public int cycleCount, attempts, restCycles, blowing, warming, amperage, cycles, engineSpeed, meterPulse, chartPressureLevel, retryCount = 3, dutyDrv, meterId;
    /**
     * buffer2 holds the last error codes, padded with zeros to at least 8, which is the form
     * errorText reads.
     */
    public int[] buffer2 = new int[8], buffer3 = new int[8], pressureSensor = new int[2], pressureChart = new int[0], controllerState = new int[2];
    public double realPressure, liquidLevel, flow, dutyEav, dutyZme, meterTime, meterVolume;
    public AbstractConnection sender;
    public String portName = "";
    private final BlockingQueue<int[]> queue = new LinkedBlockingQueue<>();
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);
    private boolean suspended;
    /**
     * command, commandSince and answer are guarded by this object's monitor and form the single
     * command slot. command is non-null while a command is in flight, and answer is the last frame
     * published since the slot was claimed.
     */
    private String command;
    /**
     * openedAt limits reconnects in startCommand to one per 2000 ms.
     */
    private long commandSince, openedAt;
    private int[] answer;
    private long timestamp;
    private int frequencyZme;
    private double amperageZme;

    /** Opens the bench at the address: "host:port" over TCP, anything else a serial port. */
    public CommandSender2(String address) {
        portName = address == null ? "" : address;
        Thread reader = new Thread(() -> {
            while (true) {
                try {
                    int[] frame = queue.take();
                    // handle runs before the frame is published, so a caller returning from await
                    // already sees the fields that frame set.
                    handle(frame);
                    synchronized (this) {
                        answer = frame;
                        notifyAll();
                    }
                } catch (InterruptedException e) {
                    return;
                } catch (RuntimeException e) {
                    LOG.error("", e);
                }
            }
        }, "bench-responses");
        reader.setDaemon(true);
        reader.start();
        open();
    }

    private void open() {
        openedAt = System.currentTimeMillis();
        sender = portName.contains(":") ? new CommandSender(portName, queue) : new SerialConnection(portName, queue);
        // With a null old value the event fires on every open, even when readiness has not
        // changed.
        pcs.firePropertyChange("checkPort", null, sender.isReady());
    }

    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    public void setSuspended(boolean b) {
        boolean old = suspended;
        suspended = b;
        pcs.firePropertyChange("suspended", old, b);
    }

    public void closeConnection() {
        sender.close();
        pcs.firePropertyChange("checkPort", null, false);
    }

    public boolean isConnected() {
        return sender != null && sender.isReady();
    }

    /** Reads what the window shows once after connecting: firmware and pressure sensor. */
    public boolean prepare() {
        // The non-short-circuit & sends the pressure query even when the firmware query fails.
        return readFirmwareVersion() & checkPressure();
    }

    /** The idle poll of the windows (nothing while a worker suspended it). */
    public boolean refresh() {
        if (suspended) return false;
        // The three extra polls run only after a good status reply, so a bench that does not
        // answer costs one time-out, not four.
        boolean ok = requestStatus();
        if (ok) {
            checkTankTemperature();
            requestPower();
            requestInjector1Temperature();
        }
        pcs.firePropertyChange("checkPort", null, isConnected());
        return ok;
    }

    public synchronized boolean startCommand(String name) {
        // A dead link is reopened here at most once per 2000 ms after the last open, so a missing
        // bench is not retried on every command.
        if (!isConnected() && System.currentTimeMillis() - openedAt > 2000) {
            sender.close();
            open();
        }
        if (!isConnected()) return false;
        long end = System.currentTimeMillis() + BUSY_WAIT;
        // Polls every 20 ms while another command holds the slot. The wait ends when that command
        // finishes, when it is older than TIMEOUT and counts as abandoned, or after BUSY_WAIT. For
        // example, a command started 900 ms ago frees the slot after about 100 ms, while one
        // started 100 ms ago that is still waiting after 300 ms makes this return false.
        while (command != null && System.currentTimeMillis() - commandSince < TIMEOUT && System.currentTimeMillis() < end) {
            try {
                wait(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        if (command != null && System.currentTimeMillis() - commandSince < TIMEOUT) return false;
        command = name;
        commandSince = System.currentTimeMillis();
        // Clearing answer keeps a frame from an earlier command from being taken as this command's
        // reply.
        answer = null;
        return true;
    }

    public boolean awaitResponse(String name) {
        return await() != null;
    }

    private synchronized int[] await() {
        // The deadline counts from when the slot was claimed, so the time spent sending is part of
        // the 1000 ms.
        long end = commandSince + TIMEOUT;
        while (answer == null && isConnected() && System.currentTimeMillis() < end) {
            try {
                // Sleeps in slices of 1 to 50 ms, so a dropped connection ends the wait without
                // running to the full deadline.
                wait(Math.max(1, Math.min(50, end - System.currentTimeMillis())));
            } catch (InterruptedException e) {
                break;
            }
        }
        // The frame is whatever the bench published last and is not checked here; set and get
        // check its shape.
        int[] a = answer;
        if (a == null) LOG.error("Нет ответа на команду \"{}\"", command);
        // Releasing the slot and waking waiters lets a startCommand held in its busy loop go on at
        // once.
        command = null;
        notifyAll();
        return a;
    }

    private int[] exchange(String name, int[] frame) {
        if (!startCommand(name)) {
            LOG.error("Не удалось отправить команду \"{}\", стенд не подключен или занят другой командой ...", name);
            return null;
        }
        // On a failed send the slot is released at once instead of being held until TIMEOUT.
        if (!sender.send(frame)) {
            synchronized (this) {
                command = null;
                notifyAll();
            }
            return null;
        }
        return await();
    }

    private static int[] frame(int group, int code, int... values) {
        // Each value becomes two bytes, high byte first, keeping only its low 16 bits. For
        // example, frame(SET, 0x05, 300) gives {0x56, 0x05, 1, 44}.
        int[] f = new int[2 + 2 * values.length];
        f[0] = group;
        f[1] = code;
        for (int i = 0; i < values.length; i++) {
            f[2 + 2 * i] = values[i] >> 8 & 0xFF;
            f[3 + 2 * i] = values[i] & 0xFF;
        }
        return f;
    }

    private boolean set(String name, int code, int... values) {
        int[] a = exchange(name, frame(SET, code, values));
        // Success is a one-byte ACK frame only. A NAK reply has already updated the error list in
        // handle before this returns false.
        return a != null && a.length == 1 && a[0] == ACK;
    }

    private boolean set(StringBuilder e, String name, int code, int... values) {
        boolean ok = set(name, code, values);
        // When attempts is above zero, the text of the last error codes is appended; otherwise the
        // message ends with "!". A null builder collects nothing.
        if (!ok && e != null) e.append("Стенд не выполнил команду \"").append(name).append("\"").append(attempts > 0 ? ": " + NumberUtil.errorText(buffer2) : "!");
        return ok;
    }

    private boolean get(String name, int code, int... args) {
        int[] a = exchange(name, frame(GET, code, args));
        // The reply must echo the GET group and the requested code; handle has already stored its
        // values.
        return a != null && a.length >= 2 && a[0] == GET && a[1] == code;
    }

    /** The response handler: sets the fields from each frame the bench sends and fires the events. */
    private void handle(int[] f) {
        if (f.length == 0) return;
        if (f[0] == NAK) {
            setErrors(Arrays.copyOfRange(f, 1, f.length));
            return;
        }
        if (f[0] == 0x70 && f.length >= 7) {
            // Packs bytes 5, 4, 3 and 2 into one decimal number: (byte 5 plus 2000) times 10000,
            // plus byte 4 times 100, plus byte 3, all times 1000, plus byte 2. A shorter 0x70
            // frame is dropped by the group check below.
            timestamp = ((2000L + f[5]) * 10000 + f[4] * 100 + f[3]) * 1000 + f[2];
            return;
        }
        if (f.length < 2 || (f[0] != GET && f[0] != SET)) return;
        // Values are big-endian byte pairs after the group and code, and an odd trailing byte is
        // dropped. For example, {0x57, 0x05, 1, 44} gives w = {300} and temperatureTank 30.0.
        int[] w = new int[(f.length - 2) / 2];
        for (int i = 0; i < w.length; i++) w[i] = f[2 + 2 * i] << 8 | f[3 + 2 * i];
        int v = w.length > 0 ? w[0] : 0;
        if (f[0] == SET) {
            if (f[1] == 0x35) busy4 = true;
            return;
        }
        // Cases read w at fixed positions, so a reply with fewer values than its case uses throws
        // and is not published.
        switch (f[1]) {
            // The status reply needs at least nine values. Everything from the tenth value on is
            // the error list, and an empty list clears the errors without an event.
            case 0x01 -> {
                cycleCount = w[0];
                restCycles = w[1];
                blowing = w[2];
                warming = w[3];
                buffer3[0] = w[4];
                paused = w[5] == 1;
                controllerState[0] = w[6];
                controllerState[1] = w[7];
                setRealPressure(w[8]);
                setErrors(Arrays.copyOfRange(w, 9, w.length));
                standConnected = true;
                pcs.firePropertyChange("checkStand", null, true);
                pcs.firePropertyChange("testState", null, cycleCount);
                pcs.firePropertyChange("controllerState", null, controllerState);
            }
            case 0x02 -> setRealPressure(v);
            case 0x03 -> pressureSensor = new int[]{w[0], w[1]};
            case 0x04 -> {
                dutyDrv = v;
                pcs.firePropertyChange("dutyDRV", null, v);
            }
            case 0x05 -> pcs.firePropertyChange("temperatureTank", null, v / 10.0);
            case 0x06 -> {
                // amperage uses integer division while the event keeps one decimal: v = 123 gives
                // amperage 12 and power 12.3.
                amperage = v / 10;
                pcs.firePropertyChange("power", null, v / 10.0);
            }
            case 0x07, 0x08, 0x09, 0x0A -> pcs.firePropertyChange("temperatureInjector" + (f[1] - 6), null, v / 10.0);
            case 0x0B -> {
                liquidLevel = v / 10.0;
                // The liquid level reply also carries the remaining cycles as its second value.
                restCycles = w[1];
            }
            case 0x0C -> cycles = v;
            case 0x0D -> setSpeedEngine(v);
            case 0x0E -> setFrequencyZME(v);
            case 0x0F -> setFrequencyEAV(v);
            case 0x10 -> setAmperageEAV(v / 100.0);
            case 0x11 -> setAmperageZME(v / 100.0);
            case 0x12 -> setDutyEAV(v / 10.0);
            case 0x13 -> setDutyZME(v / 10.0);
            case 0x14 -> pcs.firePropertyChange("temperatureMeter", null, v / 10.0);
            case 0x15 -> setMeterPulse(v);
            case 0x16 -> setMeterTime(v / 100.0);
            case 0x17, 0x18 -> pcs.firePropertyChange("valueAngle2", null, v);
            case 0x19 -> chartPressureLevel = v;
            case 0x1A -> pressureChart = w;
            case 0xB3 -> {
                enabled2 = true;
                fireSpeedEngineHP0(v);
            }
            // An unknown GET code is logged but still published, so a get whose code is echoed
            // still succeeds.
            default -> LOG.warn("Непонятный ответ стенда {}", Arrays.toString(f));
        }
    }

    private void setRealPressure(double p) {
        realPressure = p;
        pcs.firePropertyChange("realPressure", null, p);
    }

    private void setErrors(int[] codes) {
        attempts = codes.length;
        // Padding leaves zeros after the codes, which ends errorText's list. For example, codes
        // {1, 3} give buffer2 {1, 3, 0, 0, 0, 0, 0, 0}.
        buffer2 = Arrays.copyOf(codes, Math.max(8, codes.length));
        if (codes.length > 0) pcs.firePropertyChange("lastError", null, NumberUtil.errorText(buffer2));
    }

    public long getTimestamp() { return timestamp; }
    public boolean readFirmwareVersion() {
        int[] a = exchange("readFirmwareVersion", new int[]{0x10});
        // Success needs a reply whose first byte is 0x70; handle has already stored the timestamp
        // from it when the reply is long enough.
        return a != null && a[0] == 0x70;
    }
    public boolean requestStatus() {
        boolean ok = get("requestStatus", 0x01);
        // checkStand false fires once, on the change from connected. Later failures stay silent
        // until a status reply sets standConnected again.
        if (!ok && standConnected) {
            standConnected = false;
            pcs.firePropertyChange("checkStand", null, false);
        }
        return ok;
    }
    public boolean requestRealPressure() { return get("requestRealPressure", 0x02); }
    public boolean checkPressure() { return get("checkPressure", 0x03); }
    public boolean checkDutyDrv() { return get("checkDutyDrv", 0x04); }
    public boolean checkTankTemperature() { return get("checkTankTemperature", 0x05); }
    public boolean requestPower() { return get("requestPower", 0x06); }
    public boolean requestInjector1Temperature() { return get("requestInjector1Temperature", 0x07); }
    public boolean requestInjector2Temperature() { return get("requestInjector2Temperature", 0x08); }
    public boolean requestInjector3Temperature() { return get("requestInjector3Temperature", 0x09); }
    public boolean requestInjector4Temperature() { return get("requestInjector4Temperature", 0x0A); }

    /** Work cycles for a filling (mm3 per stroke): the most of the steps whose volume stays within the measuring tube. */
    public static int computeDelay(double filling) {
        // Tries the step counts from largest to smallest and returns the first for which filling *
        // 0.04 * steps is at most 750. For example, filling 10 gives 800 at 2000 and 400 at 1000,
        // so the result is 1000; filling 0 gives 2000.
        for (int steps : new int[]{2000, 1000, 500, 250, 100, 50}) {
            if (filling * 0.04 * steps <= 750) return steps;
        }
        // Fillings above 375 fit none of the steps (375 * 0.04 * 50 = 750) and get 10.
        return 10;
    }

    /** After a command that changes the test state, reads the state so that the callers see it at once. */
    private boolean withStatus(boolean ok) {
        // The status is read only after an acknowledged command, and its result does not change
        // the returned value.
        if (ok) requestStatus();
        return ok;
    }

    // Injector bench
    public boolean setTestMode(int m) { return set("setTestMode", 0x01, m); }
    public boolean requestEngineStart() { return set("requestEngineStart", 0x02); }
    public void requestEngineStop() { set("requestEngineStop", 0x03); }
    public boolean sendBaseParams(StringBuilder e, int type, int piezo, int openTypeId, int power, int channelMask, int pressureControl, int x) {
        return set(e, "sendBaseParams", 0x04, type, piezo, openTypeId, power, channelMask, pressureControl, x);
    }
    public boolean sendVarParams(StringBuilder e, double filling, int pressure, int duration, int idleCode, int mode) {
        // The filling goes over the wire in tenths: 12.34 is sent as 123, that is, as the bytes 0
        // and 123.
        return set(e, "sendVarParams", 0x05, (int) Math.round(filling * 10), pressure, duration, idleCode, mode);
    }
    public boolean sendLockValve(boolean b) { return set("sendLockValve", 0x06, b ? 1 : 0); }
    public boolean sendVenturiValve(boolean b) { return set("sendVenturiValve", 0x07, b ? 1 : 0); }
    public boolean sendPressure(int p) { return set("sendPressure", 0x08, p); }
    public boolean setPressureControlMode(int m) { return set("setPressureControlMode", 0x09, m); }
    public boolean setDutyDrv(int d) { return set("setDutyDrv", 0x0A, d); }
    public boolean setInjectorPosition(int p) { return set("setInjectorPosition", 0x0B, p); }
    public boolean setPowerRegister(StringBuilder e, int p) { return set(e, "setPowerRegister", 0x0C, p); }
    public boolean setFrequency(int f) { return set("setFrequency", 0x0D, f); }
    public boolean setFrequency2(int f) { return setFrequency(f); }
    public boolean setWorkCycles(int c) { return set("setWorkCycles", 0x0E, c); }
    public boolean setDuration(int d) { return set("setDuration", 0x0F, d); }
    public boolean sendShutterPulses(int p) { return set("sendShutterPulses", 0x10, p); }
    public boolean validateSettings(StringBuilder e) { return startTest(e); }
    public boolean startTest(StringBuilder e) { return withStatus(set(e, "startTest", 0x11)); }
    public void stopTest() { withStatus(set("stopTest", 0x12)); }
    public void stopInjection() { withStatus(set("stopInjection", 0x13)); }
    public boolean checkLiquidLevel() { return get("checkLiquidLevel", 0x0B); }
    public boolean drainLiquid() { return set("drainLiquid", 0x15); }
    public boolean requestBlowing() { return withStatus(set("requestBlowing", 0x16)); }
    public boolean requestWarming() { return withStatus(set("requestWarming", 0x17)); }
    public boolean requestEngineRegisters() { return get("requestEngineRegisters", 0x0C); }
    public boolean sendEngineRegister(int r) { return set("sendEngineRegister", 0x18, r); }

    // Pump bench
    public void sendSensorSetup(String producer, int pressure) {
        set("sendSensorSetup", 0x19, "BOSCH".equals(producer) ? 100 : "DELPHI".equals(producer) ? 91 : 0, pressure / 100);
    }
    public void setTemperatureLimits(int heater, int cooler) { set("setTemperatureLimits", 0x1A, heater, cooler); }
    public void setFrequencyChanger(int m) { set("setFrequencyChanger", 0x1B, m); }
    public boolean setDutyEav(int d) { return set("setDutyEav", 0x1C, d); }
    public boolean setDutyZme(int d) { return set("setDutyZme", 0x1D, d); }
    public void sendAmperageEav() { set("sendAmperageEav", 0x1E); }
    public boolean sendAmperageZme(int a) { return set("sendAmperageZme", 0x1F, a); }
    public boolean sendFrequencyZme(int f) { return set("sendFrequencyZme", 0x20, f); }
    public boolean setPumpType(int t) { return set("setPumpType", 0x21, t); }
    public boolean enablePump() { return set("enablePump", 0x22); }
    public void disablePump() { set("disablePump", 0x23); }
    public boolean setPumpVoltage(int v) { return set("setPumpVoltage", 0x24, v); }
    public boolean sendEngineRotation(int r) { return set("sendEngineRotation", 0x25, r); }
    public boolean sendEngineSpeed(int s) { return set("sendEngineSpeed", 0x26, s); }
    public boolean sendDutyCp2(int a, int b) { return set("sendDutyCp2", 0x27, a, b); }
    /**
     * The meter id is recorded and announced only when the bench acknowledged the command and the
     * id is 1 or 2.
     */
    public void connectMeter(int id) { if (set("connectMeter", 0x28, id) && (id == 1 || id == 2)) setMeterID(id); }
    public boolean setAngle1(int a) { return set("setAngle1", 0x29, a); }
    public boolean stopBothPlungers() { return set("stopBothPlungers", 0x2A); }
    public boolean startBothPlungers() { return set("startBothPlungers", 0x2B); }
    public boolean startFirstPlunger() { return set("startFirstPlunger", 0x2C); }
    public boolean startSecondPlunger() { return set("startSecondPlunger", 0x2D); }
    public boolean startPulses() { return set("startPulses", 0x2E); }
    public void stopControlPulses() { set("stopControlPulses", 0x2F); }
    public void setPressureChartFrequency(int f) { set("setPressureChartFrequency", 0x30, f); }
    public void setPressureChartLevel(int l) { set("setPressureChartLevel", 0x31, l); }
    public boolean startPressureChart() { return set("startPressureChart", 0x32); }
    public void requestEngineSpeed() { get("requestEngineSpeed", 0x0D); }
    public void requestFrequencyZme() { get("requestFrequencyZme", 0x0E); }
    public void requestFrequencyEav() { get("requestFrequencyEav", 0x0F); }
    public void requestAmperageEav() { get("requestAmperageEav", 0x10); }
    public void requestAmperageZme() { get("requestAmperageZme", 0x11); }
    public void checkDutyEav() { get("checkDutyEav", 0x12); }
    public void checkDutyZme() { get("checkDutyZme", 0x13); }
    public void checkMeterTemperature() { get("checkMeterTemperature", 0x14); }
    public void requestMeterPulse() { get("requestMeterPulse", 0x15); }
    public void requestMeterTime() { get("requestMeterTime", 0x16); }
    public void requestAngle1Time() { get("requestAngle1Time", 0x17); }
    public void requestAngleTime() { get("requestAngleTime", 0x18); }
    public void checkPressureLevel() { get("checkPressureLevel", 0x19); }
    public void checkPressureSection(int s) { get("checkPressureSection", 0x1A, s); }
    public double getAmperageZme() { return amperageZme; }
    public double getAverageAmperageZME() { return getAmperageZme(); }
    public int getFrequencyZme() { return frequencyZme; }

    // Bean setters firing the events the pump window listens to
    public void setDutyEAV(double d) { dutyEav = d; pcs.firePropertyChange("dutyEAV", null, d); }
    public void setDutyZME(double d) { dutyZme = d; pcs.firePropertyChange("dutyZME", null, d); }
    public void setFrequencyDRV(int f) { pcs.firePropertyChange("frequencyDRV", null, f); }
    public void setFrequencyZME(int f) { frequencyZme = f; pcs.firePropertyChange("frequencyZME", null, f); }
    public void setFrequencyEAV(int f) { pcs.firePropertyChange("frequencyEAV", null, f); }
    public void setAmperageDRV(double a) { pcs.firePropertyChange("amperageDRV", null, a); }
    public void setAmperageZME(double a) { amperageZme = a; pcs.firePropertyChange("amperageZME", null, a); }
    public void setAmperageEAV(double a) { pcs.firePropertyChange("amperageEAV", null, a); }
    public void setSpeedEngine(int s) { engineSpeed = s; pcs.firePropertyChange("speedEngine", null, s); }
    public void fireSpeedEngineHP0(int s) { pcs.firePropertyChange("speedEngineHP0", null, s); }
    public void setMeterID(int id) { meterId = id; pcs.firePropertyChange("meterID", null, id); }
    public void setMeterPulse(int p) { meterPulse = p; meterVolume = p; }
    public void setMeterTime(double t) { meterTime = t; flow = t; pcs.firePropertyChange("meterTime", null, t); }
}
