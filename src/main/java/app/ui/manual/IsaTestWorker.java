/*
 * Runs a sequence of injector tests on a Swing background thread, one per combo-box entry, taken
 * from the last entry to the first. For each entry, doInBackground parses a number from the
 * entry's text, sends the device its settings, waits for the real pressure to settle, and then
 * waits while the device's cycleCount stays 35. The shared errors buffer stops all of the loops as
 * soon as it holds any text. done() then runs on the event thread and shows a single result dialog
 * built from errors, device.attempts and device.buffer2.
 */
package app.ui.manual;

import config.ConfigStore;

import app.injector.CommandSender2;


import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.TestPlan;
import ui.NumberUtil;

import ui.test.InjectorTestWorker;

public final class IsaTestWorker
extends SwingWorker<Object, Object> {
    private static final Logger LOG = LoggerFactory.getLogger(InjectorTestWorker.class);
    private final CommandSender2 device;
    private final Injector injector;
    private final TestPlan testPlan;
    /**
     * Accumulated error text, written by the worker thread and read by done(); any non-empty
     * content ends every loop and selects the error dialog.
     */
    final StringBuilder errors = new StringBuilder();
    private final JComboBox combo;
    private final int timeoutSeconds;

    public IsaTestWorker(CommandSender2 device, Injector injector, TestPlan testPlan, JComboBox combo, int timeoutSeconds) {
        this.device = device;
        this.injector = injector;
        this.testPlan = testPlan;
        this.combo = combo;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    protected final void done() {
        this.device.setSuspended(false);
        if (this.errors.length() > 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", this.errors.toString()), "Тест:", JOptionPane.ERROR_MESSAGE);
        } else if (this.device.attempts == 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено!"), "Тест:", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s<br>%s</b></center></html>", "Тестирование не выполнено!", NumberUtil.errorText(this.device.buffer2)), "Тест:", JOptionPane.ERROR_MESSAGE);
        }
        this.device.requestStatus();
        LOG.warn("DONE");
        super.done();
    }

    @Override
    protected final Object doInBackground() {
        // Logs the test start; the matching call in finally passes 0 instead of 1 as its third
        // argument.
        ConfigStore.recordEvent(1, "Test ISA " + this.testPlan.getName(), 1, this.injector.getID(), this.injector.isExt() ? 1 : 0, this.injector.getName(), 0, 1);
        this.device.setSuspended(true);
        int index = 0;
        try {
            // Walks the combo box entries from last to first, running one test per entry.
            while (index < this.combo.getItemCount() && this.errors.length() <= 0) {
                // With index 0 this selects the last entry; with 3 entries the loop visits 2, 1
                // and then 0.
                this.combo.setSelectedIndex(this.combo.getItemCount() - 1 - index);
                // An entry that is empty or shorter than 4 characters ends the sequence without
                // recording an error.
                if (this.combo.getSelectedItem().toString().isEmpty() || this.combo.getSelectedItem().toString().length() < 4) {
                    break;
                }
                // The text before the first space must be an integer, so "24 V" gives 24; any
                // other text throws NumberFormatException, which the catch turns into an interface
                // error.
                int voltage = Integer.valueOf(this.combo.getSelectedItem().toString().split(" ")[0]);
                if (!this.device.setPowerRegister(this.errors, voltage)) {
                    this.errors.append("Не удалось установить давление!");
                    break;
                }
                if (!this.device.sendPressure(1600)) {
                    this.errors.append("Не удалось установить давление!");
                    break;
                }
                if (!this.device.setDuration(700)) {
                    this.errors.append("Не удалось установить длинну импульса!");
                    break;
                }
                if (!this.device.setFrequency2(2000)) {
                    this.errors.append("Не удалось установить частоту впрысков!");
                    break;
                }
                if (!this.device.setWorkCycles(5000)) {
                    this.errors.append("Не удалось отправить команду установки количества рабочих впрысков");
                    break;
                }
                this.device.setPressureControlMode(2);
                // Each pollDevice call takes at least about half a second, because its first pass
                // sleeps 500 ms before it checks the deadline.
                this.pollDevice(100);
                // Waits until the real pressure settles between 1550 and 1650.
                for (int attempts = 500; attempts > 0 && (this.device.realPressure > 1650.0 || this.device.realPressure < 1550.0); attempts--) {
                    this.pollDevice(300);
                }
                // A failed validation stops the test and falls through to the break, so later
                // entries are never tried.
                if (!this.device.validateSettings(this.errors)) {
                    this.errors.append("Не удалось отправить запрос запуска теста");
                    this.device.stopTest();
                } else {
                    long deadline = System.currentTimeMillis() + this.timeoutSeconds * 1000;
                    // The wait lasts while cycleCount stays 35, with timeoutSeconds as the upper
                    // bound.
                    while (this.errors.length() == 0 && this.device.cycleCount == 35 && this.errors.length() <= 0 && System.currentTimeMillis() < deadline) {
                        this.pollDevice(300);
                    }
                    this.device.stopInjection();
                    // Only a clean run moves on to the next entry; any error falls to the break.
                    if (this.errors.length() <= 0) {
                        ++index;
                        continue;
                    }
                }
                break;
            }
            boolean failed = this.errors.length() > 0;
            // After a failure that isn't on the last entry, the selection moves back one step
            // toward the end, onto the entry tested before it: a failure at index 1 of 3 entries
            // selects index 2.
            boolean notLast = this.combo.getSelectedIndex() != this.combo.getItemCount() - 1;
            if (failed & notLast) {
                this.combo.setSelectedIndex(this.combo.getSelectedIndex() + 1);
            }
            return null;
        } catch (Exception exception) {
            LOG.error("{}", exception);
            this.errors.append("Непредвиденная ошибка интерфейса!");
            return null;
        } finally {
            // Runs on every exit path, including exceptions, so injection is stopped if cycleCount
            // is still 35, pressure control is set to mode 3 and the engine stop is requested.
            if (this.device.cycleCount == 35) {
                this.device.stopTest();
            }
            this.device.setPressureControlMode(3);
            this.device.requestEngineStop();
            ConfigStore.recordEvent(1, "Test ISA " + this.testPlan.getName(), 0, this.injector.getID(), this.injector.isExt() ? 1 : 0, this.injector.getName(), 0, 1);
        }
    }

    // Polls status and pressure for the given milliseconds or until an error is recorded.
    private void pollDevice(int millis) {
        // nextStatus starts at 0, so each call asks for status on its first pass; every status
        // request pushes the next pressure request 3.5 s further out.
        long deadline = System.currentTimeMillis() + millis;
        long nextStatus = 0L;
        long nextPressure = -1500L;
        while (true) {
            this.device.setSuspended(true);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException interruptedException) {}
            // While the device is paused and no error is recorded, the loop only sleeps 20 ms at a
            // time and doesn't check the deadline.
            if (this.errors.length() == 0 && this.device.paused) continue;
            if (System.currentTimeMillis() >= nextStatus) {
                this.device.requestStatus();
                nextStatus = System.currentTimeMillis() + 2000L;
                nextPressure = nextStatus + 1500L;
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException interruptedException) {}
            }
            if (System.currentTimeMillis() >= nextPressure) {
                this.device.requestRealPressure();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException interruptedException) {}
                nextPressure = System.currentTimeMillis() + 500L;
            }
            if (System.currentTimeMillis() < deadline && this.errors.length() == 0) {
                try {
                    Thread.sleep(500L);
                } catch (InterruptedException interruptedException) {}
            }
            if (System.currentTimeMillis() >= deadline || this.errors.length() != 0) {
                return;
            }
        }
    }
}
