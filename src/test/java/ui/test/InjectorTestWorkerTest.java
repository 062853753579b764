package ui.test;

import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.table.DefaultTableModel;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.injector.CommandSender2;
import evroZa.FrdC3ITest;
import stubs.BenchStandIn;
import ui.Injector;
import ui.TestPlan;
import ui.gaure.Power;

/** The injector window's workers as it starts them, against the bench stand-in. Needs a display for the messages. */
public class InjectorTestWorkerTest {
    static BenchStandIn bench;
    static CommandSender2 cs;
    static Injector injector = new Injector();
    /**
     * Channels 1 and 3 are ticked, so only they get results.
     */
    static boolean[] ticks = {true, false, true, false};
    static SensorPanel[] panels = {new SensorPanel(), new SensorPanel(), new SensorPanel(), new SensorPanel()};

    @BeforeClass
    public static void start() throws Exception {
        bench = new BenchStandIn(0);
        cs = new CommandSender2("127.0.0.1:" + bench.start());
        injector.setName("IW-DENSO");
        injector.setInjectorType(4);
        injector.setPower(12);
        injector.setOpenTypeID(40);
        injector.setNewID(null);
    }

    @AfterClass
    public static void stop() throws Exception {
        cs.closeConnection();
        bench.stop();
    }

    /**
     * Clears TestPlan.data and leaves the new plan as its only entry, so each worker sees exactly
     * one plan; filling 20 and variation 5 are fixed.
     */
    static TestPlan plan(String name, int pressure, int duration) {
        TestPlan tp = new TestPlan(injector.getID());
        tp.setName(name);
        tp.setPressure(pressure);
        tp.setDuration(duration);
        tp.setFilling(20.0);
        tp.setVariation(5.0);
        tp.setSelected(true);
        TestPlan.data.clear();
        TestPlan.data.add(tp);
        return tp;
    }

    /**
     * The int values go to the worker as isa, and each worker gets a fresh button and table model.
     */
    static InjectorTestWorker test(int... isa) {
        return new InjectorTestWorker(cs, new Power(), injector, ticks, panels, new JButton(), new DefaultTableModel(), isa);
    }

    @Test
    public void testGivesAResultPerTickedChannelAndWritesTheResultsFile() throws Exception {
        TestPlan tp = plan("VL", 1000, 500);
        InjectorTestWorker w = test();
        // Called on the test thread, so the work runs to the end before the assertions.
        w.doInBackground();
        assertEquals("", w.errors.toString());
        // the stand-in injects 19.8 mm3 a stroke at 1000 bar and 0.5 ms, 6 % more on position 3
        assertEquals(19.8, tp.getResult(1), 0.1);
        assertEquals(20.95, tp.getResult(3), 0.1);
        // Channel 2 is not ticked and stays empty.
        assertNull(tp.getResult(2));
        assertTrue(FrdC3ITest.message(w::done).contains("успешно"));
        try (java.util.stream.Stream<Path> out = Files.walk(Paths.get("testData/out"))) {
            // The results file is found under testData/out by the ending of its name, which holds
            // the injector name.
            assertTrue(out.anyMatch(p -> p.toString().endsWith("_IW-DENSO_.txt")));
        }
    }

    @Test
    public void aPlanAboveThePressureSensorStops() {
        plan("VL", 2200, 500);
        // The pressure check fails in the constructor already, before any work runs.
        assertEquals("Заказанное давление превышает предел датчика давления!", test().errors.toString());
    }

    @Test
    public void anIsaPlanOnANonPiezoInjectorStops() {
        plan("ISA", 1600, 500);
        // The ISA plan is refused because the injector set up is DENSO, not PIEZO.
        InjectorTestWorker w = test(150, 140);
        w.doInBackground();
        assertEquals("ISA Detection, доступен только для PIEZO-форсунок!", w.errors.toString());
    }

    @Test
    public void runPlanShowsTheManualResult() {
        TestPlan tp = plan("VE", 800, 300);
        TestRunWorker w = new TestRunWorker(cs, injector, tp, ticks, panels, new JButton());
        w.doInBackground();
        assertEquals("", w.errors.toString());
        // the Test action's 10.6 mm3 at 800 bar and 0.3 ms (6 % more on position 3), less the rail's climb from the 210 bar the run starts at
        assertEquals(10.6, tp.getResult(1), 0.3);
        assertEquals(11.25, tp.getResult(3), 0.3);
    }

    @Test
    public void visualCheckRaisesThePressureStepByStep() throws Exception {
        JLabel pressure = new JLabel();
        VisualCheckWorker w = new VisualCheckWorker(cs, injector, ticks, new JButton(), pressure);
        // doInBackground runs on its own thread because it keeps raising the pressure until told
        // to stop; after 2.5 s the label must read 90.
        Thread t = new Thread(w::doInBackground);
        t.start();
        Thread.sleep(2500);
        assertEquals("90", pressure.getText());
        // A non-empty errorMessage ends the loop, and the thread must finish within 10 s.
        w.errorMessage.append("stop");
        t.join(10000);
        assertFalse(t.isAlive());
    }

    @Test
    public void visualCheckOfAnInjectorWithoutAModelReportsTheFailure() throws Exception {
        Injector bare = new Injector();
        // Without type or model settings, the check fails and done shows the unexpected interface
        // error.
        bare.setNewID(null);
        bare.setName("IW-BARE");
        bare.setPower(12);
        VisualCheckWorker w = new VisualCheckWorker(cs, bare, ticks, new JButton(), new JLabel());
        w.doInBackground();
        assertTrue(FrdC3ITest.message(w::done).contains("Непредвиденная ошибка интерфейса!"));
    }

    @Test
    public void exportWritesThePlans() throws Exception {
        plan("VL", 1000, 500).setResult(1, 12.5);
        // exportPlans returns the written file's path. The plan comes out as one tab-separated
        // line with its name, pressure, duration and the result 12.5.
        Path file = Paths.get(ReportExporter.exportPlans(injector));
        assertEquals(List.of("VL\t0\t1000\t500\t12.5"), Files.readAllLines(file));
        Files.delete(file);
    }
}
