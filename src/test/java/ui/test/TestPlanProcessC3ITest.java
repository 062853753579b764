/*
 * Drives TestPlanProcessC3I against a BenchStandIn on a loopback port. In the first test,
 * InjectorTestWorker measures the C3I rows of TestPlan.data, the FrdC3I dialog picks a target, and
 * TestPlanProcessC3I then computes, stores and reports the calculation. The tests share the static
 * TestPlan.data list and clear it before filling it. They read the database through ConfigStore,
 * find result files in testData/out and delete the files they produce. The helpers open, find,
 * click and message come from the static import of FrdC3ITest.
 */
package ui.test;

import static org.junit.Assert.*;
import static evroZa.FrdC3ITest.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import app.injector.CommandSender2;
import config.ConfigStore;
import evroZa.C3I;
import evroZa.FrdC3I;
import evroZa.InjectorC3I;
import evroZa.TestDataCalc;
import stubs.BenchStandIn;
import ui.Injector;
import ui.TestPlan;
import ui.gaure.Power;

public class TestPlanProcessC3ITest {

    @Test
    public void afterATestC3iStoresItsCalculationWritesTheResultsAndFrdC3iListsIt() throws Exception {
        // Port 0 lets the system choose a free port, which start() returns for the client address.
        BenchStandIn bench = new BenchStandIn(0);
        CommandSender2 cs = new CommandSender2("127.0.0.1:" + bench.start());
        try {
            Injector injector = new Injector();
            injector.setName("28264951");
            injector.setPower(12);
            injector.setInjectorType(2);
            injector.setOpenTypeID(50);
            injector.setNewID(null);
            TestPlan.data.clear();
            // Adds one selected C3I row for each value of C3I.frequencies, used as the pressure.
            // The 400 row gets duration 500 and every other row gets 400.
            for (int p : C3I.frequencies) {
                TestPlan tp = new TestPlan(injector.getID());
                tp.setName("C3I");
                tp.setPressure(p);
                tp.setDuration(p == 400 ? 500 : 400);
                tp.setFrequency(1000);
                tp.setFilling(10.0);
                tp.setVariation(5.0);
                tp.setSelected(true);
                TestPlan.data.add(tp);
            }
            // Only the first of the four positions is ticked, yet every row must then hold a
            // result under index 1.
            boolean[] ticks = {true, false, false, false};
            SensorPanel[] panels = {new SensorPanel(), new SensorPanel(), new SensorPanel(), new SensorPanel()};
            Power power = new Power();
            JButton button = new JButton();
            DefaultTableModel model = new DefaultTableModel();
            // Called directly, so the measurement runs on the test thread and has finished before
            // the checks that follow.
            new InjectorTestWorker(cs, power, injector, ticks, panels, button, model, new int[0]).doInBackground();
            for (TestPlan tp : TestPlan.data) assertNotNull(tp.getResult(1));

            FrdC3I dialog = open(injector.getName());
            // Dialog changes go through invokeAndWait, so they run on the event thread and
            // complete before the next step.
            SwingUtilities.invokeAndWait(() -> find(dialog, JComboBox.class, null).setSelectedIndex(0));
            // The code is 20 characters long: F45C3I plus 14 digits.
            SwingUtilities.invokeAndWait(() -> find(dialog, JFormattedTextField.class, null).setText("F45C3I00000000000001"));
            // Pressing the button labelled Выполнить must make click return null, and the dialog's
            // target is then handed to the injector.
            assertNull(click(find(dialog, AbstractButton.class, "Выполнить")));
            injector.setInjectorC3I(dialog.target);
            TestPlanProcessC3I c3i = new TestPlanProcessC3I(cs, power, injector, ticks, panels, button, model);
            c3i.doInBackground();
            // The message produced while done runs must contain успешно.
            assertTrue(message(c3i::done).contains("успешно"));

            // The stored row is expected under the key 'F45', a space and the typed code, for
            // serial 28264951.
            ResultSet r = ConfigStore.getConnection().createStatement().executeQuery(
                    "SELECT value FROM tb_injector_hist WHERE key = 'F45 F45C3I00000000000001' AND serial_numb = '28264951'");
            assertTrue(r.next());
            // Unknown JSON properties are ignored, so only the fields InjectorC3I declares are
            // read back.
            InjectorC3I saved = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(r.getString(1), InjectorC3I.class);
            // The keys of targetCalc must come back in the order 400, 800, 1600, and the 400 entry
            // must have one value per point of C3I.getGrid(400).
            assertEquals(Arrays.asList(400, 800, 1600), Arrays.asList(saved.getTargetCalc().keySet().toArray()));
            assertEquals(C3I.getGrid(400).length, saved.getTargetCalc().get(400).length);
            // The result file for this serial must hold three lines, and it is deleted once
            // checked.
            try (Stream<Path> files = Files.walk(Paths.get("testData/out"))) {
                Path file = files.filter(f -> f.getFileName().toString().endsWith("_28264951_.txt")).findFirst().get();
                assertEquals(3, Files.readAllLines(file).size());
                Files.delete(file);
            }
            // A freshly opened dialog must list the new code as the last entry of its combo box.
            FrdC3I next = open(injector.getName());
            JComboBox<?> combo = find(next, JComboBox.class, null);
            assertEquals("F45C3I00000000000001", combo.getItemAt(combo.getItemCount() - 1));
            SwingUtilities.invokeAndWait(next::dispose);
        } finally {
            cs.closeConnection();
            bench.stop();
        }
    }

    @Test
    public void theStoredCalculationFollowsEachInjectorsMeasuredPointsOverTheWholeGrid() throws Exception {
        BenchStandIn bench = new BenchStandIn(0);
        CommandSender2 cs = new CommandSender2("127.0.0.1:" + bench.start());
        try {
            // per pressure: amount = factor * k * (pulse - p0) at the measured pulses {pressure, k, p0, pulses...}
            double[][] lines = {{400, 0.016, 100, 150, 200, 250, 300, 800, 1500},
                                {800, 0.04, 120, 200, 400, 1000, 1250, 1500, 1590},
                                {1600, 0.06, 150, 200, 250, 500, 900, 1300, 1500}};
            // Runs twice with every measured amount scaled by 1.0 and then by 1.1. The code suffix
            // (int) (factor * 10) gives 10 and 11, so the two runs store under different
            // 20-character codes such as F45C3I00000000000011.
            for (double factor : new double[]{1.0, 1.1}) {
                Injector injector = new Injector();
                injector.setName("28239766");
                injector.setNewID(null);
                injector.setPower(12);
                TestPlan.data.clear();
                // a row without a pressure and a row not measured are passed over
                TestPlan noPressure = new TestPlan(null);
                noPressure.setName("BackFlow");
                noPressure.setFilling(30.0);
                TestPlan.data.add(noPressure);
                TestPlan unmeasured = new TestPlan(null);
                unmeasured.setName("P4");
                unmeasured.setPressure(800);
                unmeasured.setDuration(700);
                unmeasured.setFilling(15.0);
                TestPlan.data.add(unmeasured);
                for (double[] line : lines) {
                    for (int j = 3; j < line.length; j++) {
                        TestPlan tp = new TestPlan(null);
                        tp.setName("C3I");
                        tp.setPressure((int) line[0]);
                        tp.setDuration((int) line[j]);
                        tp.setFilling(10.0);
                        // For example, in the 400 line at pulse 150 with factor 1.0, the amount is
                        // 0.016 * (150 - 100) = 0.8.
                        tp.setResult(1, factor * line[1] * (line[j] - line[2]));
                        TestPlan.data.add(tp);
                    }
                }
                // The serial list passed here includes 28264951 and this injector's own name,
                // 28239766.
                InjectorC3I f45 = new InjectorC3I("F45", 3, 1.5, 0.5, 3.0, 3.0, 42.0, 53.0, 95.0, 3.7, 5.5, 44.0, 66.0, 95.0,
                        "28264951, 28239766", "", "F45C3I000000000000" + (int) (factor * 10), "");
                injector.setInjectorC3I(f45);
                TestPlanProcessC3I w = new TestPlanProcessC3I(cs, new Power(), injector, new boolean[4],
                        new SensorPanel[4], new JButton(), new DefaultTableModel());
                w.doInBackground();
                assertTrue(message(w::done).contains("успешно"));
                // Because each pressure's points lie on one straight line, every grid pulse must
                // get that line's value. A grid pulse of 600 at pressure 400 with factor 1.1 would
                // need 1.1 * 0.016 * (600 - 100) = 8.8.
                for (double[] line : lines) {
                    double[] grid = C3I.getGrid((int) line[0]);
                    TestDataCalc[] calc = f45.getTargetCalc().get((int) line[0]);
                    assertEquals(grid.length, calc.length);
                    for (int i = 0; i < grid.length; i++) {
                        assertEquals(grid[i], calc[i].getPulse(), 1e-9);
                        assertEquals(factor * line[1] * (grid[i] - line[2]), calc[i].getResult(), 1e-6);
                    }
                }
            }
        } finally {
            cs.closeConnection();
            bench.stop();
            // Result files for serial 28239766 are removed even when an assertion failed.
            try (Stream<Path> files = Files.walk(Paths.get("testData/out"))) {
                // Casting the method reference to Iterable lets the stream's iterator drive the
                // for-each loop.
                for (Path f : (Iterable<Path>) files.filter(f -> f.toString().endsWith("_28239766_.txt"))::iterator) Files.delete(f);
            }
        }
    }

    @Test
    public void aCodeNotOf20CharactersStopsWithItsMessage() throws Exception {
        Injector injector = new Injector();
        injector.setPower(12);
        InjectorC3I c3i = new InjectorC3I();
        c3i.setP_TARGET_CODE("F45");
        injector.setInjectorC3I(c3i);
        TestPlanProcessC3I w = new TestPlanProcessC3I(new CommandSender2("127.0.0.1:1"), new Power(), injector, new boolean[4],
                new SensorPanel[4], new JButton(), new DefaultTableModel());
        w.doInBackground();
        // doInBackground must stop at the code check, and done must report Неудалось определить
        // код!.
        assertTrue(message(w::done).contains("Неудалось определить код!"));
    }
}
