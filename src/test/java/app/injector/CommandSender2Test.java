/*
 * Runs CommandSender2 against a fresh BenchStandIn on a free loopback port for each test, covering
 * whole injector and pump sequences, refused values, a busy link, a dead link, the choice of link
 * by address, and the length framing of CommandSender. connect builds a new cs per test, and close
 * closes it and stops the bench, so no state carries from one test to the next. Results are read
 * from public fields of cs that the request calls fill in, so each field is checked only after the
 * call that reads it.
 */
package app.injector;

import static org.junit.Assert.*;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.BenchStandIn;

public class CommandSender2Test {
    private BenchStandIn bench;
    private CommandSender2 cs;

    @Before
    public void connect() throws Exception {
        // Port 0 lets the bench take any free port; start() returns the one cs must dial.
        bench = new BenchStandIn(0);
        cs = new CommandSender2("127.0.0.1:" + bench.start());
    }

    @After
    public void close() throws Exception {
        cs.closeConnection();
        bench.stop();
    }

    /**
     * Polls every 100 ms for up to 10 s, calling requestStatus so the condition sees fresh values;
     * it does not fail on timeout, so the assertion after it does.
     */
    private void waitWhile(java.util.function.BooleanSupplier c) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; c.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(100);
            cs.requestStatus();
        }
    }

    @Test
    public void workersTestAnInjector() throws Exception {
        // The calls are chained with &&, so the first one that fails skips the rest, and the
        // assertion does not say which one failed.
        assertTrue(cs.isConnected() && cs.prepare() && cs.refresh() && cs.standConnected);
        assertTrue(cs.getTimestamp() >= 20160505000L);
        assertEquals(2000, cs.pressureSensor[1] * 100);
        StringBuilder e = new StringBuilder();
        assertTrue(cs.setTestMode(1) && cs.requestEngineStart() && cs.sendBaseParams(e, 1, 0, 1, 110, 1, 2, 1000)
                && cs.sendVarParams(e, 10, 800, 600, 50, 1) && cs.setInjectorPosition(1) && cs.setPowerRegister(e, 110)
                && cs.setFrequency2(1000) && cs.setWorkCycles(CommandSender2.computeDelay(10)) && cs.checkLiquidLevel());
        // Taken before startTest, so the rise counts only the liquid from this run.
        double start = cs.liquidLevel;
        Thread.sleep(500);
        assertTrue(cs.startTest(e));
        assertEquals(35, cs.cycleCount);
        Thread.sleep(300);
        // the level answer carries the rest cycles of the same moment: 0.6 ms at 800 bar gives the stand-in's 21.2 mm3 a stroke
        assertTrue(cs.checkLiquidLevel() && cs.restCycles < 1000);
        // Volume per stroke is the level rise divided by the cycles done, 1000 - restCycles, and
        // by 0.04. For example, a rise of 8.48 after 10 cycles gives 8.48 / 10 / 0.04 = 21.2.
        assertEquals(21.2, (cs.liquidLevel - start) / (1000 - cs.restCycles) / 0.04, 0.1);
        // cycleCount reads 35 while the test runs and 36 once it ends.
        waitWhile(() -> cs.cycleCount == 35);
        assertEquals(36, cs.cycleCount);
        assertEquals(0, cs.restCycles);
        // A real pressure over 700 against the 800 sent, and a rise of over 100 after the full
        // run.
        assertTrue(cs.requestRealPressure() && cs.realPressure > 700 && cs.checkLiquidLevel() && cs.liquidLevel > start + 100);
        assertTrue(cs.drainLiquid() && cs.checkLiquidLevel());
        assertEquals(0, cs.liquidLevel, 0);
        assertTrue(cs.requestBlowing());
        assertEquals(35, cs.blowing);
        // blowing behaves like cycleCount: 35 while active, 0 once done.
        waitWhile(() -> cs.blowing == 35);
        assertEquals(0, cs.blowing);
        assertEquals("", e.toString());
        assertEquals(0, cs.attempts);
    }

    @Test
    public void workersTestAPump() throws Exception {
        assertTrue(cs.setTestMode(2) && cs.setPumpType(1) && cs.sendEngineSpeed(100) && cs.requestEngineStart()
                && cs.sendPressure(800) && cs.sendAmperageZme(150) && cs.sendFrequencyZme(180));
        cs.connectMeter(1);
        cs.connectMeter(10);
        Thread.sleep(1000);
        cs.requestEngineSpeed();
        cs.requestAmperageZme();
        cs.requestMeterPulse();
        cs.requestMeterTime();
        assertEquals(1200, cs.engineSpeed);
        // The 150 sent as amperage reads back as an average of 1.5, and the bench reports 1200 for
        // the 100 sent as engine speed.
        assertEquals(1.5, cs.getAverageAmperageZME(), 0.01);
        assertEquals(1.0, cs.flow, 0.2);
        // With flow at 1.0 the expected pulse count is 60 * 0.6 * 1.0 = 36, within 5.
        assertEquals(60 * 0.6 * cs.flow, cs.meterPulse, 5);
        assertTrue(cs.startPressureChart());
        cs.checkPressureLevel();
        cs.checkPressureSection(1);
        // Minus binds tighter than <<, so this adds (chartPressureLevel - 1) * 128 to the sample:
        // level 1 adds 0 and level 2 adds 128.
        int u = cs.pressureChart[0] + (cs.chartPressureLevel - 1 << 7);
        // Solving 2.25u - 200 = 800 gives u ≈ 444, and (444 - 100) * 2 + 111 = 799, inside the
        // tolerance of 30.
        assertEquals(800, (u - 100) * 2.0 + u / 4.0, 30);
    }

    @Test
    public void aRefusedValueLeavesTheBenchErrorCodes() {
        StringBuilder e = new StringBuilder();
        // Both values are refused. sendVarParams also appends the bench's error text to e, which
        // the assertion further down checks.
        assertFalse(cs.sendPressure(2500));
        assertFalse(cs.sendVarParams(e, 10, 3000, 600, 50, 1));
        assertTrue(cs.requestStatus());
        assertEquals(2, cs.attempts);
        assertEquals(2, cs.buffer2[0]);
        assertTrue(e.toString().endsWith("давление выше предела датчика давления"));
        // A command that succeeds brings attempts back to 0 at the next status request.
        assertTrue(cs.setTestMode(1) && cs.requestStatus());
        assertEquals(0, cs.attempts);
    }

    @Test
    public void aCommandInFlightRefusesAnother() {
        assertTrue(cs.startCommand("a"));
        // While command a waits for its answer, startCommand refuses any other command.
        assertFalse(cs.startCommand("b"));
        assertFalse(cs.awaitResponse("a"));
        // After awaitResponse returns false for a, the link takes new commands again.
        assertTrue(cs.requestStatus());
    }

    @Test
    public void aDeadLinkAnswersFalseFast() throws Exception {
        // The bench is gone before any call, so all three must fail, standConnected must be
        // cleared, and the whole check must take under 1.5 s.
        bench.stop();
        long t = System.currentTimeMillis();
        assertFalse(cs.requestStatus() || cs.sendPressure(100) || cs.refresh());
        assertFalse(cs.standConnected);
        assertTrue(System.currentTimeMillis() - t < 1500);
    }

    @Test
    public void theAddressChoosesTheLink() {
        // An address without host:port gives a SerialConnection, while the host:port address used
        // by connect gives a CommandSender.
        CommandSender2 serial = new CommandSender2("NO_SUCH_PORT");
        assertTrue(serial.sender instanceof SerialConnection);
        assertFalse(serial.isConnected() || serial.requestStatus());
        assertTrue(cs.sender instanceof CommandSender);
    }

    @Test
    public void framesAreSplitByTheirLength() throws Exception {
        // A bare socket on loopback plays the bench, so the test controls the exact bytes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            LinkedBlockingQueue<int[]> q = new LinkedBlockingQueue<>();
            CommandSender link = new CommandSender("127.0.0.1:" + server.getLocalPort(), q);
            try (Socket s = server.accept()) {
                // Each frame is a two-byte big-endian length and then the payload: 0,1 then 0x19,
                // and 0,3 then 0x57,1,0xFF. The bytes come out unsigned, as 87, 1, 255.
                new DataOutputStream(s.getOutputStream()).write(new byte[]{0, 1, 0x19, 0, 3, 0x57, 1, (byte) 0xFF});
                assertArrayEquals(new int[]{0x19}, q.poll(2, TimeUnit.SECONDS));
                assertEquals("[87, 1, 255]", Arrays.toString(q.poll(2, TimeUnit.SECONDS)));
                // send adds the same length prefix, so one byte goes out as 0, 1, 0xA6.
                assertTrue(link.send(new int[]{0xA6}));
                byte[] b = new byte[3];
                s.getInputStream().readNBytes(b, 0, 3);
                assertArrayEquals(new byte[]{0, 1, (byte) 0xA6}, b);
            }
            link.close();
        }
    }
}
