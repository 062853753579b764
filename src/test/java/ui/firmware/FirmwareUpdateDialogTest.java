package ui.firmware;

import static org.junit.Assert.*;

import app.injector.CommandSender2;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.Test;

import stubs.BenchStandIn;

public class FirmwareUpdateDialogTest {
    private FirmwareUpdateDialog dialog;

    /**
     * Reads a private field of the current dialog by name. The unchecked cast means a wrong type
     * fails at the caller's assignment.
     */
    private <T> T field(String name) throws Exception {
        Field f = FirmwareUpdateDialog.class.getDeclaredField(name);
        f.setAccessible(true);
        @SuppressWarnings("unchecked") T t = (T) f.get(dialog);
        return t;
    }

    /**
     * Polls the label for up to 20 s and returns its text either way, so an assertion on the
     * result reports the text actually shown.
     */
    private String waitFor(String label, String text) throws Exception {
        JLabel l = field(label);
        for (long end = System.currentTimeMillis() + 20000; !l.getText().contains(text) && System.currentTimeMillis() < end; ) Thread.sleep(100);
        return l.getText();
    }

    /**
     * Sets both boxes and clicks in one event-thread task. Close turning enabled is taken as the
     * end of the run; after 20 s the method returns without failing.
     */
    private void run(boolean test, boolean write) throws Exception {
        AbstractButton t = field("testCheckBox"), w = field("writeCheckBox"), run = field("runButton"), close = field("closeButton");
        SwingUtilities.invokeAndWait(() -> { t.setSelected(test); w.setSelected(write); run.doClick(); });
        for (long end = System.currentTimeMillis() + 20000; !close.isEnabled() && System.currentTimeMillis() < end; ) Thread.sleep(100);
    }

    @Test
    public void testsAndWritesAnImageOnTheBench() throws Exception {
        BenchStandIn bench = new BenchStandIn(0);
        CommandSender2 cs = new CommandSender2("127.0.0.1:" + bench.start());
        File image = new File("fw-test.dat");
        StringBuilder hex = new StringBuilder();
        // 1024 bytes, 32 per line, with byte i equal to (i*7+3)&0xFF; byte 255 is 1788&0xFF = 252.
        for (int i = 0; i < 1024; i++) hex.append(String.format("%02X", (i * 7 + 3) & 0xFF)).append(i % 32 == 31 ? "\n" : "");
        Files.writeString(image.toPath(), hex);
        try {
            dialog = callOnEdt(() -> new FirmwareUpdateDialog(null, cs));
            assertTrue(waitFor("statusLabel", "v7 15.3.2017").contains("стандартном режиме"));
            JComboBox<String> files = field("fileSelector");
            SwingUtilities.invokeAndWait(() -> files.setSelectedItem(image.getName()));
            run(false, false);
            // With neither box ticked, the run stops at the mode check.
            assertEquals("Укажите режим загрузки!", waitFor("messageLabel", "Укажите"));
            run(true, false);
            assertEquals("Прожиг завершено успешно!", waitFor("messageLabel", "успешно"));
            // A test-only pass writes nothing to flash.
            assertTrue(bench.flash.isEmpty());
            run(false, true);
            assertEquals("Прожиг завершено успешно!", waitFor("messageLabel", "успешно"));
            // Writing yields four pages of 256 bytes, so the last byte of page 3 is byte 1023 of
            // the image.
            assertEquals(4, bench.flash.size());
            assertEquals((255 * 7 + 3) & 0xFF, bench.flash.get(0)[255]);
            assertEquals((1023 * 7 + 3) & 0xFF, bench.flash.get(3)[255]);
            assertFalse(bench.loader);
        } finally {
            Files.delete(image.toPath());
            bench.stop();
        }
    }

    @Test
    public void aLineThatIsNotHexEndsTheRunWithAnErrorAndTheDialogCanBeClosed() throws Exception {
        BenchStandIn bench = new BenchStandIn(0);
        CommandSender2 cs = new CommandSender2("127.0.0.1:" + bench.start());
        File image = new File("fw-test.dat");
        // The G in the second line makes that line unreadable as hex.
        Files.writeString(image.toPath(), "00112233445566778899AABBCCDDEEFF\n00112233445566778G\n");
        try {
            dialog = callOnEdt(() -> new FirmwareUpdateDialog(null, cs));
            waitFor("statusLabel", "стандартном режиме");
            JComboBox<String> files = field("fileSelector");
            SwingUtilities.invokeAndWait(() -> files.setSelectedItem(image.getName()));
            // Both modes, test-only then write-only, must end with the read error, leave Close
            // enabled and write nothing.
            for (boolean test : new boolean[]{true, false}) {
                run(test, !test);
                assertEquals("Не удалось прочитать файл прошивки!", waitFor("messageLabel", "файл"));
                assertTrue(((AbstractButton) field("closeButton")).isEnabled());
            }
            assertTrue(bench.flash.isEmpty());
            assertFalse(bench.loader);
        } finally {
            Files.delete(image.toPath());
            bench.stop();
        }
    }

    /**
     * Runs the callable on the event thread and hands back its result, or rethrows its exception
     * on the caller's thread. This is needed because invokeAndWait takes a Runnable, which cannot
     * throw checked exceptions.
     */
    private static <T> T callOnEdt(Callable<T> c) throws Exception {
        Object[] r = new Object[1];
        Exception[] e = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                r[0] = c.call();
            } catch (Exception ex) {
                e[0] = ex;
            }
        });
        if (e[0] != null) throw e[0];
        @SuppressWarnings("unchecked") T t = (T) r[0];
        return t;
    }
}
