/*
 * Tests FrMainManual and its workers against one BenchStandIn that all tests of the class share.
 * ConfigStore's PORT points at the bench before the window is built. The window's active flag
 * stays false except where a test turns it on to let the window follow the bench. Each worker runs
 * by a direct call to doInBackground on the test thread. Its done step is checked through
 * FrdC3ITest.message for the text it shows.
 */
package app.ui.manual;

import static org.junit.Assert.*;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import config.ConfigStore;
import evroZa.FrdC3ITest;
import stubs.BenchStandIn;
import ui.Injector;
import ui.TestPlan;

/** The window and its bench workers against the bench stand-in. Needs a display (CI runs the tests under xvfb-run). */
public class FrMainManualTest {
    static BenchStandIn bench;
    static int port;
    static FrMainManual f;
    static Injector injector = new Injector();
    static TestPlan plan;

    @BeforeClass
    public static void open() throws Exception {
        bench = new BenchStandIn(0);
        port = bench.start();
        // Set before the window is built, so its cs dials this bench, and the status text names
        // this port.
        ConfigStore.set("PORT", "127.0.0.1:" + port);
        f = new FrMainManual();
        f.active = false;
        injector.setNewID(null);
        // plan is keyed by the id that setNewID(null) gave the injector.
        plan = new TestPlan(injector.getID());
        plan.setName("ISA");
    }

    @AfterClass
    public static void close() throws Exception {
        f.dispose();
        bench.stop();
    }

    @Test
    public void statusLineFollowsTheBenchWhileIdle() throws Exception {
        assertEquals(Injector.loadAll().size(), f.injectorCombo.getItemCount());
        f.active = true;
        Thread.sleep(2500);
        f.active = false;
        // An empty invokeAndWait returns only after the event tasks queued before it have run, so
        // the label shows the last status.
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(f.statusLabel.getText().startsWith("Стенд 127.0.0.1:" + port + ": давление 0 бар, температура 2"));
    }

    @Test
    public void saysWhenTheBenchIsNotThere() throws Exception {
        // The socket closes when the block ends, so nothing listens on that port when the window
        // tries it.
        try (ServerSocket s = new ServerSocket(0)) {
            ConfigStore.set("PORT", "127.0.0.1:" + s.getLocalPort());
        }
        FrMainManual none = new FrMainManual();
        none.active = false;
        none.refresh();
        SwingUtilities.invokeAndWait(() -> { });
        assertTrue(none.statusLabel.getText().startsWith("Стенд не отвечает"));
        none.dispose();
    }

    @Test
    public void benchTestFollowsTheBenchsTestToItsEnd() throws Exception {
        // The bench is put into a running test, with cycleCount at 35. doInBackground must then
        // run until the test ends and the count reads 36.
        assertTrue(f.cs.setWorkCycles(1500) && f.cs.startTest(new StringBuilder()) && f.cs.requestStatus() && f.cs.cycleCount == 35);
        TestWorker w = new TestWorker(f.cs, injector, plan, false);
        w.doInBackground();
        assertEquals(36, f.cs.cycleCount);
        assertTrue(FrdC3ITest.message(w::done).contains("Тестирование завершено!"));
    }

    @Test
    public void isaSweepRunsEachVoltageAndEnds() throws Exception {
        JComboBox<String> combo = new JComboBox<>(new String[]{"140 V", "150 V"});
        IsaTestWorker w = new IsaTestWorker(f.cs, injector, plan, combo, 60);
        w.doInBackground();
        assertEquals("", w.errors.toString());
        // After the sweep the combo's selection is back at the first entry.
        assertEquals(0, combo.getSelectedIndex());
        assertTrue(FrdC3ITest.message(w::done).contains("Тестирование завершено!"));
    }

    @Test
    public void isaSweepEndsWithAnErrorOnAnEntryThatIsNoNumber() throws Exception {
        // "abcd V" holds no number, so the sweep ends with the general interface error and not
        // with the completion text.
        IsaTestWorker w = new IsaTestWorker(f.cs, injector, plan, new JComboBox<>(new String[]{"abcd V"}), 60);
        w.doInBackground();
        assertTrue(FrdC3ITest.message(w::done).contains("Непредвиденная ошибка интерфейса!"));
    }

    @Test
    public void statusPollingGoesOnWhenABenchJobHasNoPlan() throws Exception {
        // With no plans loaded, clicking the bench-test button throws on the event thread, and
        // invokeAndWait wraps that in InvocationTargetException. If it does not throw, fail() ends
        // the test; if it does, polling must still be active.
        TestPlan.load(injector.getID()); // an injector without plans
        for (Component c : f.actions.getComponents()) {
            if (c instanceof JButton && ((JButton) c).getText().equals("Тест стенда")) {
                f.active = true;
                try {
                    SwingUtilities.invokeAndWait(((JButton) c)::doClick);
                    fail();
                } catch (InvocationTargetException e) {
                    assertTrue(f.active);
                } finally {
                    f.active = false;
                }
            }
        }
    }
}
