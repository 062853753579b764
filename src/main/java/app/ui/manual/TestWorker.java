/*
 * Runs a single device test on a Swing background thread, polling for up to six minutes while the
 * device's cycleCount stays 35 and no error has been recorded. doInBackground logs the start and
 * finish events and requests an engine stop. Its finally block stops the test if cycleCount is
 * still 35. done() then runs on the event thread and picks one dialog from the errors buffer,
 * manualMode, buffer3[0], attempts and buffer2.
 */
package app.ui.manual;

import config.ConfigStore;

import app.injector.CommandSender2;


import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.TestPlan;
import ui.NumberUtil;

import ui.test.InjectorTestWorker;

public final class TestWorker
extends SwingWorker<Object, Object> {
    private static final Logger LOG = LoggerFactory.getLogger(InjectorTestWorker.class);
    private final CommandSender2 device;
    private final Injector injector;
    private final TestPlan testPlan;
    final StringBuilder errors = new StringBuilder();
    /**
     * When false, done() checks buffer3[0] and reports a menu-mode error if it is 1.
     */
    private final boolean manualMode;

    public TestWorker(CommandSender2 device, Injector injector, TestPlan testPlan, boolean manualMode) {
        this.device = device;
        this.injector = injector;
        this.testPlan = testPlan;
        this.manualMode = manualMode;
    }

    @Override
    protected final void done() {
        this.device.setSuspended(false);
        if (this.errors.length() > 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", this.errors.toString()), "Тест:", JOptionPane.ERROR_MESSAGE);
        } else if (!this.manualMode && this.device.buffer3[0] == 1) {
            JOptionPane.showMessageDialog(null, "Блок находится в режиме меню!", "Ошибка запуска теста:", JOptionPane.ERROR_MESSAGE);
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
        ConfigStore.recordEvent(1, "Test " + this.testPlan.getName(), 1, this.injector.getID(), this.injector.isExt() ? 1 : 0, this.injector.getName(), 0, 1);
        this.device.setSuspended(true);
        // 360000 ms is a six-minute upper bound on the whole polling loop.
        long deadline = System.currentTimeMillis() + 360000L;
        try {
            // Each pollDevice call takes roughly one second, so this loop checks its condition
            // about once per second.
            while (this.errors.length() == 0 && this.device.cycleCount == 35 && this.errors.length() <= 0 && System.currentTimeMillis() < deadline) {
                this.pollDevice();
            }
            this.device.requestEngineStop();
        } catch (Exception exception) {
            LOG.error("{}", exception);
            this.errors.append("Непредвиденная ошибка интерфейса!");
            // The exception path requests the engine stop here because it returns before the call
            // at the end of the try block.
            this.device.requestEngineStop();
            return null;
        } finally {
            // Runs after both a normal finish and an exception, so a test still at cycleCount 35
            // is always stopped and the finish event is always logged.
            if (this.device.cycleCount == 35) {
                this.device.stopTest();
            }
            ConfigStore.recordEvent(1, "Test " + this.testPlan.getName(), 0, this.injector.getID(), this.injector.isExt() ? 1 : 0, this.injector.getName(), 0, 1);
        }
        return null;
    }

    // Polls status and pressure for about one second or until an error is recorded.
    private void pollDevice() {
        // With a one-second window, the first pass takes about 540 ms (20 + 20 + 500) and the
        // second pass passes the deadline and returns.
        long deadline = System.currentTimeMillis() + 1000L;
        long nextStatus = 0L;
        long nextPressure = -1500L;
        while (true) {
            this.device.setSuspended(true);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException interruptedException) {}
            // A paused device holds the loop in 20 ms sleeps without any deadline check until it
            // unpauses or an error is recorded.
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
