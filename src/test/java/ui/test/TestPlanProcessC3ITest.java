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
import stubs.BenchStandIn;
import ui.Injector;
import ui.TestPlan;
import ui.gaure.Power;

public class TestPlanProcessC3ITest {

    @Test
    public void afterATestC3iStoresItsCalculationWritesTheResultsAndFrdC3iListsIt() throws Exception {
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
            boolean[] ticks = {true, false, false, false};
            SensorPanel[] panels = {new SensorPanel(), new SensorPanel(), new SensorPanel(), new SensorPanel()};
            Power power = new Power();
            JButton button = new JButton();
            DefaultTableModel model = new DefaultTableModel();
            new InjectorTestWorker(cs, power, injector, ticks, panels, button, model, new int[0]).doInBackground();
            for (TestPlan tp : TestPlan.data) assertNotNull(tp.getResult(1));

            FrdC3I dialog = open(injector.getName());
            SwingUtilities.invokeAndWait(() -> find(dialog, JComboBox.class, null).setSelectedIndex(0));
            SwingUtilities.invokeAndWait(() -> find(dialog, JFormattedTextField.class, null).setText("F45C3I00000000000001"));
            assertNull(click(find(dialog, AbstractButton.class, "Выполнить")));
            injector.setInjectorC3I(dialog.target);
            TestPlanProcessC3I c3i = new TestPlanProcessC3I(cs, power, injector, ticks, panels, button, model);
            c3i.doInBackground();
            assertTrue(message(c3i::done).contains("успешно"));

            ResultSet r = ConfigStore.getConnection().createStatement().executeQuery(
                    "SELECT value FROM tb_injector_hist WHERE key = 'F45 F45C3I00000000000001' AND serial_numb = '28264951'");
            assertTrue(r.next());
            InjectorC3I saved = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .readValue(r.getString(1), InjectorC3I.class);
            assertEquals(Arrays.asList(400, 800, 1600), Arrays.asList(saved.getTargetCalc().keySet().toArray()));
            assertEquals(C3I.getGrid(400).length, saved.getTargetCalc().get(400).length);
            try (Stream<Path> files = Files.walk(Paths.get("testData/out"))) {
                Path file = files.filter(f -> f.getFileName().toString().endsWith("_28264951_.txt")).findFirst().get();
                assertEquals(3, Files.readAllLines(file).size());
                Files.delete(file);
            }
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
    public void aCodeNotOf20CharactersStopsWithItsMessage() throws Exception {
        Injector injector = new Injector();
        injector.setPower(12);
        InjectorC3I c3i = new InjectorC3I();
        c3i.setP_TARGET_CODE("F45");
        injector.setInjectorC3I(c3i);
        TestPlanProcessC3I w = new TestPlanProcessC3I(new CommandSender2("127.0.0.1:1"), new Power(), injector, new boolean[4],
                new SensorPanel[4], new JButton(), new DefaultTableModel());
        w.doInBackground();
        assertTrue(message(w::done).contains("Неудалось определить код!"));
    }
}
