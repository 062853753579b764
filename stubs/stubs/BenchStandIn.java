/*
 * A plain stand-in for the test bench (the device), for tests and manual runs: a TCP server on loopback speaking the
 * driver's framing (2-byte length + bytes), answering every command from a small simulated state that the commands change.
 * Start: BenchStandIn <port>; in tests: new BenchStandIn(0).start() returns the bound port.
 */
package stubs;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BenchStandIn {
    static final int ACK = 0x11, NAK = 0x1E;
    /** Bench error codes: 1 value out of range, 2 pressure above the sensor's limit, 3 unknown command. */
    static final int OUT_OF_RANGE = 1, ABOVE_SENSOR = 2, UNKNOWN = 3;
    private final ServerSocket server;
    private final List<Socket> clients = new ArrayList<>();
    /** Firmware pages written in the loader (page -> 256 bytes). */
    public final Map<Integer, int[]> flash = new TreeMap<>();
    public boolean loader;
    private int page, sum;
    private int[] pageData;
    private boolean armed;
    private final List<Integer> errors = new ArrayList<>();
    private long last = System.currentTimeMillis(), blowingUntil, warmingUntil, meterStart;
    private boolean engine;
    private int state, control = 2, setPressure, dutyDrv, position = 1, power = 100, workCycles = 100, duration, mode = 1;
    private int sensorProducer = 100, sensorLimit = 20, heater = 20, cooler = 60, register = 100, dutyEavB, dutyZmeB, cp2Hp = 100;
    private int frequencyZme = 180, amperageZmeSet, angle1, plungers = 2, chartLevel = 0x40, meter;
    private double pressure, rest, tank = 25, amperageZme, pulses;
    private final double[] levels = new double[4];

    public BenchStandIn(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
    }

    public int start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    synchronized (clients) {
                        if (server.isClosed()) s.close();
                        clients.add(s);
                    }
                    Thread c = new Thread(() -> serve(s), "bench-client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "bench-accept");
        t.setDaemon(true);
        t.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        synchronized (clients) {
            for (Socket s : clients) s.close();
        }
    }

    private void serve(Socket s) {
        try (s) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            DataOutputStream out = new DataOutputStream(new java.io.BufferedOutputStream(s.getOutputStream()));
            while (true) {
                int[] f = new int[in.readUnsignedShort()];
                for (int i = 0; i < f.length; i++) f[i] = in.readUnsignedByte();
                int[] r = f.length == 0 ? null : answer(f);
                if (r != null) {
                    out.writeShort(r.length);
                    for (int b : r) out.writeByte(b);
                    out.flush();
                }
            }
        } catch (IOException e) {
            // client gone
        }
    }

    synchronized int[] answer(int[] f) {
        advance();
        int[] v = new int[Math.max(0, (f.length - 2) / 2)];
        for (int i = 0; i < v.length; i++) v[i] = f[2 + 2 * i] << 8 | f[3 + 2 * i];
        if (f[0] == 0x12) return new int[]{loader ? 0x18 : 0x19};
        if (f[0] == 0xAF) {
            loader = false;
            return new int[]{ACK};
        }
        if (loader) return loaderAnswer(f);
        if (f[0] == 0x10) return new int[]{0x70, 0, 7, 15, 3, 17, 0};
        if (f[0] == 0x56 && f.length >= 2) return set(f[1], v);
        if (f[0] == 0x57 && f.length >= 2) return get(f[1], v);
        return error(UNKNOWN);
    }

    private int[] loaderAnswer(int[] f) {
        switch (f[0]) {
            case 0xA5 -> page = f[1];
            case 0xA2 -> {
                pageData = Arrays.copyOfRange(f, 1, f.length);
                sum = 0;
                for (int b : pageData) sum += b;
            }
            case 0xA6 -> {
                return new int[]{sum & 0xFF};
            }
            case 0xA7 -> armed = true;
            case 0xA9 -> {
                if (!armed || pageData == null || f[1] != (sum & 0xFF)) return error(OUT_OF_RANGE);
                flash.put(page, pageData);
                armed = false;
            }
            case 0xA8, 0xAB, 0xAC, 0xAD -> { }
            default -> {
                return null;
            }
        }
        return new int[]{ACK};
    }

    private int[] error(int code) {
        errors.add(code);
        return new int[]{NAK, code};
    }

    private static boolean out(int value, int min, int max) {
        return value < min || value > max;
    }

    private int[] set(int code, int[] v) {
        int a = v.length > 0 ? v[0] : 0, b = v.length > 1 ? v[1] : 0;
        switch (code) {
            case 0x01 -> {
                if (out(a, 1, 2)) return error(OUT_OF_RANGE);
                errors.clear();
            }
            case 0x02 -> engine = true;
            case 0x03 -> engine = false;
            case 0x04 -> {
                if (v.length < 7 || out(v[4], 0, 15) || out(v[5], 0, 3)) return error(OUT_OF_RANGE);
                control = v[5];
                power = v[3];
            }
            case 0x05 -> {
                if (v.length < 5 || out(v[2], 0, 10000) || out(v[4], 1, 4)) return error(OUT_OF_RANGE);
                if (v[1] > sensorLimit * 100) return error(ABOVE_SENSOR);
                setPressure = v[1];
                duration = v[2];
                mode = v[4];
            }
            case 0x06, 0x07 -> { }
            case 0x08 -> {
                if (a > sensorLimit * 100) return error(ABOVE_SENSOR);
                setPressure = a;
            }
            case 0x09 -> control = a;
            case 0x0A -> {
                if (out(a, 0, 1023)) return error(OUT_OF_RANGE);
                dutyDrv = a;
            }
            case 0x0B -> {
                if (out(a, 1, 4)) return error(OUT_OF_RANGE);
                position = a;
            }
            case 0x0C -> {
                if (out(a, 0, 255)) return error(OUT_OF_RANGE);
                power = a;
            }
            case 0x0D -> {
                if (out(a, 10, 6000)) return error(OUT_OF_RANGE);
            }
            case 0x0E -> {
                if (out(a, 1, 60000)) return error(OUT_OF_RANGE);
                workCycles = a;
            }
            case 0x0F -> duration = a;
            case 0x10, 0x1B, 0x1E, 0x21, 0x24, 0x25, 0x2F, 0x30 -> { }
            case 0x11 -> {
                errors.clear();
                state = 35;
                rest = workCycles;
            }
            case 0x12 -> state = 0;
            case 0x13 -> state = state == 35 ? 36 : state;
            case 0x15 -> Arrays.fill(levels, 0);
            case 0x16 -> blowingUntil = System.currentTimeMillis() + 2000;
            case 0x17 -> warmingUntil = System.currentTimeMillis() + 2000;
            case 0x18, 0x26 -> {
                if (out(a, 1, 254)) return error(OUT_OF_RANGE);
                register = a;
            }
            case 0x19 -> {
                sensorProducer = a;
                sensorLimit = b;
            }
            case 0x1A -> {
                heater = a;
                cooler = b;
            }
            case 0x1C -> dutyEavB = Math.min(a, 255);
            case 0x1D -> dutyZmeB = Math.min(a, 255);
            case 0x1F -> {
                if (out(a, 0, 300)) return error(OUT_OF_RANGE);
                amperageZmeSet = a;
            }
            case 0x20 -> {
                if (out(a, 50, 1024)) return error(OUT_OF_RANGE);
                frequencyZme = a;
            }
            case 0x22, 0x23 -> { }
            case 0x27 -> {
                if (out(a, 0, 100) || out(b, 0, 100)) return error(OUT_OF_RANGE);
                cp2Hp = a;
            }
            case 0x28 -> {
                if (a == 1 || a == 2) meter = a;
                pulses = 0;
                meterStart = System.currentTimeMillis();
            }
            case 0x29 -> angle1 = a;
            case 0x2A -> plungers = 0;
            case 0x2B -> plungers = 2;
            case 0x2C, 0x2D -> plungers = 1;
            case 0x2E -> { }
            case 0x31 -> chartLevel = a;
            case 0x32 -> {
                if (!engine) return error(OUT_OF_RANGE);
            }
            case 0x35 -> {
                return new int[]{0x56, 0x35, 0, power};
            }
            case 0xAA -> loader = true;
            case 0xCC -> {
                state = 0;
                engine = false;
                errors.clear();
            }
            default -> {
                return error(UNKNOWN);
            }
        }
        return new int[]{ACK};
    }

    private int speed() {
        return engine ? register * 12 : 0;
    }

    /** Chart range: u = (pressure + 200) / 2.25 split into 128-wide ranges. */
    private int chartRange() {
        return chartLevel > 0x40 && chartLevel < 0x4A ? chartLevel - 0x40 : 1 + (int) ((setPressure + 200) / 2.25) / 128;
    }

    private int[] get(int code, int[] args) {
        long now = System.currentTimeMillis();
        int[] w = switch (code) {
            case 0x01 -> {
                int[] s = {state, (int) Math.ceil(rest), now < blowingUntil ? 35 : 0, now < warmingUntil ? 35 : 0, 0, 0,
                        tank < heater ? 1 : 0, tank > cooler ? 1 : 0, (int) Math.round(pressure)};
                int[] r = Arrays.copyOf(s, s.length + errors.size());
                for (int i = 0; i < errors.size(); i++) r[s.length + i] = errors.get(i);
                yield r;
            }
            case 0x02 -> new int[]{(int) Math.round(pressure)};
            case 0x03 -> new int[]{sensorProducer, sensorLimit};
            case 0x04 -> new int[]{dutyDrv};
            case 0x05 -> new int[]{(int) Math.round(tank * 10)};
            case 0x06 -> new int[]{(int) Math.round(pressure / 4 + speed() / 100.0)};
            case 0x07, 0x08, 0x09, 0x0A -> new int[]{(int) Math.round((tank + pressure / 200) * 10)};
            case 0x0B -> new int[]{(int) Math.round(levels[position - 1] * 10), (int) Math.ceil(rest)};
            case 0x0C -> new int[]{register};
            case 0x0D, 0xB3 -> new int[]{speed()};
            case 0x0E, 0x0F -> new int[]{frequencyZme};
            case 0x10 -> new int[]{(int) Math.round(dutyEavB / 255.0 * 300)};
            case 0x11 -> new int[]{(int) Math.round(amperageZme)};
            case 0x12 -> new int[]{(int) Math.round(dutyEavB / 255.0 * 1000)};
            case 0x13 -> new int[]{(int) Math.round(zmeOpen() * 1000)};
            case 0x14 -> new int[]{(int) Math.round((tank + 3) * 10)};
            case 0x15 -> new int[]{(int) pulses};
            case 0x16 -> new int[]{(int) Math.min(65535, (now - meterStart) / 10)};
            case 0x17, 0x18 -> new int[]{speed() > 0 ? angle1 * 60000 / 360 / speed() : 0};
            case 0x19 -> new int[]{chartRange()};
            case 0x1A -> {
                int r = chartRange(), n = args.length > 0 ? args[0] : 0;
                int[] samples = new int[4];
                for (int i = 0; i < 4; i++) {
                    double p = pressure * (1 + 0.03 * Math.sin((n * 4 + i) * Math.PI / 8 * Math.max(1, plungers)));
                    samples[i] = Math.max(0, (int) Math.round((p + 200) / 2.25) - (r - 1) * 128);
                }
                yield samples;
            }
            default -> null;
        };
        if (w == null) return error(UNKNOWN);
        int[] f = new int[2 + 2 * w.length];
        f[0] = 0x57;
        f[1] = code;
        for (int i = 0; i < w.length; i++) {
            f[2 + 2 * i] = w[i] >> 8 & 0xFF;
            f[3 + 2 * i] = w[i] & 0xFF;
        }
        return f;
    }

    /** The duty of the pump's metering valve as a fraction: from the ZME duty byte, the CP2 output or the ZME current. */
    private double zmeOpen() {
        return Math.max(dutyZmeB / 255.0, Math.max((100 - cp2Hp) / 100.0, amperageZme / 300));
    }

    /** Moves the simulated bench on by the time since the last command. The pump builds pressure while the engine runs or
     *  regulation mode 2 is on; mode 1 follows the DRV duty, mode 3 releases it. */
    private void advance() {
        long now = System.currentTimeMillis();
        double dt = (now - last) / 1000.0, k = Math.min(1, dt / 0.1);
        last = now;
        double target = !engine && control != 2 || control == 3 ? 0 : control == 1 ? dutyDrv * 2 : setPressure;
        pressure += (target - pressure) * k;
        amperageZme += (amperageZmeSet - amperageZme) * k;
        if (state == 35) {
            double n = Math.min(rest, 1000 * dt);
            double q = duration / 1000.0 * Math.sqrt(pressure) * 1.25 * (1 + 0.03 * (position - 1)) * (mode == 2 ? 0.15 : 1);
            levels[position - 1] = Math.min(1000, levels[position - 1] + n * q * 0.04);
            rest -= n;
            if (rest <= 0) state = 36;
        }
        tank += (tank < heater ? 0.5 : tank > cooler ? -0.5 : engine ? 0.05 : 0) * dt;
        if (meter > 0 && engine) pulses += speed() / 20.0 * plungers / 2 * (meter == 1 ? 1 - zmeOpen() * 0.8 : 0.2 + zmeOpen()) * dt;
    }

    public static void main(String[] args) throws Exception {
        int port = new BenchStandIn(Integer.parseInt(args[0])).start();
        System.out.println("Bench stand-in listening on 127.0.0.1:" + port);
        Thread.currentThread().join();
    }
}
