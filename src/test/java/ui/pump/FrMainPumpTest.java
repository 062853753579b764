package ui.pump;

import static org.junit.Assert.*;

import config.ConfigStore;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stubs.BenchStandIn;

public class FrMainPumpTest {
    static BenchStandIn bench;
    static FrMainPump window;

    @BeforeClass
    public static void open() throws Exception {
        bench = new BenchStandIn(0);
        ConfigStore.set("PORT", "127.0.0.1:" + bench.start());
        ConfigStore.set("RAIL_COEFF", "0.01");
        ConfigStore.set("PUMP_COEFF", "0.01");
        SwingUtilities.invokeAndWait(() -> window = new FrMainPump());
    }

    @AfterClass
    public static void close() throws Exception {
        FrMainPump.controller.setSuspended(true); // the window's poll stops talking to the bench
        window.dispose();
        bench.stop();
    }

    /**
     * Checks up to 100 times at 100 ms, about 10 s, then asserts once more so a condition that is
     * never met fails.
     */
    static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }

    /** Clicks Start and returns the message the worker ends with. */
    static String runTest() throws Exception {
        // Has no deadline of its own, so the test timeouts bound its loop. It returns the first
        // visible dialog's message, taking the dialog's first content component to be a
        // JOptionPane.
        SwingUtilities.invokeAndWait(window.startButton::doClick);
        while (true) {
            Thread.sleep(200);
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isVisible()) {
                    // Disposed later on the event thread while the message is read here.
                    SwingUtilities.invokeLater(w::dispose);
                    return ((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage().toString();
                }
            }
        }
    }

    @Test
    public void connectFollowsTheBench() throws Exception {
        until(() -> window.portCheck.isSelected() && window.standCheck.isSelected());
        assertEquals(ConfigStore.get("PORT"), window.portCheck.getText());
        assertTrue(FrMainPump.controller.sendEngineSpeed(50) && FrMainPump.controller.requestEngineStart() && FrMainPump.controller.sendPressure(800));
        // The window's poll must show 600 in the speed label and a pressure within 5 bar of 800.
        until(() -> window.speedLabel.getText().equals("600") && Math.abs(window.pressureGauge.getValue() - 800) < 5);
        assertTrue(window.tankGauge.getValue() > 0 && window.meterTemperatureGauge.getValue() > 0);
        FrMainPump.controller.requestEngineStop();
    }

    @Test
    public void pumpTypeSwitchesTableAndPanels() throws Exception {
        // Index 2 shows the hp0 table and controls, 1 the cp2 ones and 0 the defaults; each time
        // the other two panels are hidden.
        SwingUtilities.invokeAndWait(() -> window.pumpTypeCombo.setSelectedIndex(2));
        assertSame(window.hp0TableModel, window.testTable.getModel());
        assertTrue(window.hp0Controls.isVisible() && !window.standardControls.isVisible() && !window.cp2Controls.isVisible());
        SwingUtilities.invokeAndWait(() -> window.pumpTypeCombo.setSelectedIndex(1));
        assertSame(window.cp2TableModel, window.testTable.getModel());
        assertTrue(window.cp2Controls.isVisible() && !window.standardControls.isVisible() && !window.hp0Controls.isVisible());
        SwingUtilities.invokeAndWait(() -> window.pumpTypeCombo.setSelectedIndex(0));
        assertSame(window.defaultTableModel, window.testTable.getModel());
        assertTrue(window.standardControls.isVisible() && !window.hp0Controls.isVisible() && !window.cp2Controls.isVisible());
        // The default test list holds two entries.
        assertEquals(2, window.testList.getModel().getSize());
    }

    @Test(timeout = 300_000)
    public void pumpTestFillsQuantitiesAndChart() throws Exception {
        SwingUtilities.invokeAndWait(() -> window.pumpTypeCombo.setSelectedIndex(0));
        // Recording is on, so the chart must gather more than 100 points.
        window.recordCheck.setSelected(true);
        assertEquals("<html><center><b>Тестирование завершено!</b></center></html>", runTest());
        for (PumpTest t : PumpTest.data) {
            // Every plan of the run must get both results above zero.
            assertTrue(t.getName(), t.getResult1() > 0 && t.getResult2() > 0);
        }
        assertTrue(window.chart.values.getItemCount() > 100);
    }

    @Test(timeout = 300_000)
    public void testWithoutPressureRuns() throws Exception {
        SwingUtilities.invokeAndWait(() -> window.pumpTypeCombo.setSelectedIndex(0));
        // A plan without a pressure must still run to the end.
        PumpTest.data.get(0).setPressure(null);
        assertEquals("<html><center><b>Тестирование завершено!</b></center></html>", runTest());
    }

    @Test(timeout = 120_000)
    public void speedStepToNoSpeedWhileTheEngineTurns() throws Exception {
        window.startButton.setEnabled(false); // no bench polling meanwhile
        // Built directly so that its private calibrateSpeed can be called by reflection while the
        // engine already turns.
        PumpTestWorker worker = new PumpTestWorker(FrMainPump.controller, new Pump(1L, 1, 1, "", 12, 0), new JLabel[0], window.valves,
                window.startButton, window.testTable, window.chart, false, 0, 1, 0, 0, false, window.progressBar);
        assertTrue(FrMainPump.controller.sendEngineSpeed(50) && FrMainPump.controller.requestEngineStart());
        Method calibrate = PumpTestWorker.class.getDeclaredMethod("calibrateSpeed", int.class);
        calibrate.setAccessible(true);
        // Calibrating to 0 while the engine turns must record no error and bring the measured
        // speed below 600.
        calibrate.invoke(worker, 0);
        assertEquals("", worker.errors.toString());
        FrMainPump.controller.requestEngineSpeed();
        assertTrue(FrMainPump.controller.engineSpeed < 600);
        FrMainPump.controller.requestEngineStop();
        window.startButton.setEnabled(true);
    }

    @Test(timeout = 120_000)
    public void refusedCommandEndsWithErrorAndStopsTheBench() throws Exception {
        SwingUtilities.invokeAndWait(() -> window.pumpTypeCombo.setSelectedIndex(0));
        PumpTest.data.get(0).setPressure(2500); // above the bench's pressure sensor (2000 bar)
        // The refused pressure ends the run with a message box, shows the bench's reason in
        // lastErrorLabel and leaves the engine at speed 0.
        assertTrue(runTest().contains("Не удалось установить давление!"));
        assertTrue(window.lastErrorLabel.getText().contains("давление выше предела датчика давления"));
        FrMainPump.controller.requestEngineSpeed();
        assertEquals(0, FrMainPump.controller.engineSpeed);
    }

    @Test
    public void flowFromMeterPulsesAndTime() throws Exception {
        window.startButton.setEnabled(false); // no bench polling meanwhile
        Thread.sleep(1000);
        FrMainPump.controller.setMeterID(1);
        FrMainPump.controller.setMeterPulse(50);
        FrMainPump.controller.setMeterTime(5.0);
        // An empty task on the event thread lets any label update already queued there run before
        // the label is read.
        SwingUtilities.invokeAndWait(() -> { });
        assertEquals("360 l/h", window.railFlowLabel.getText()); // 50 pulses * 0.01 / 5 s * 3600
        FrMainPump.controller.setMeterID(0);
        window.startButton.setEnabled(true);
    }

    @Test
    public void pumpTypeChoice() throws Exception {
        // pumpType is private, so it is read by reflection.
        Field type = PumpTestWorker.class.getDeclaredField("pumpType");
        type.setAccessible(true);
        // Each row gives the two values passed to Pump and the pumpType the worker derives from
        // them; for example, 2 and 1 give 0, and 2 and 2 give 3.
        for (int[] c : new int[][] {{2, 1, 0}, {1, 1, 1}, {1, 2, 2}, {1, 3, 3}, {2, 2, 3}}) {
            // Built without controller or window parts apart from the table, since only the
            // constructor's choice of pumpType is checked.
            PumpTestWorker worker = new PumpTestWorker(null, new Pump(1L, c[0], c[1], "", 12, 0), new JLabel[0], null, null,
                    window.testTable, null, false, 0, 1, 0, 0, false, null);
            assertEquals(c[2], type.getInt(worker));
        }
    }
}
