/*
 * Runs a staged injector check on a background thread and reports the outcome in a dialog.
 * doInBackground suspends the device, sends base and variable parameters and starts the engine. It
 * then ramps pressure from 50 to 250, 250 to 1300 and 1300 to 1600, with a long hold after each
 * ramp. The shared errorMessage buffer is the failure flag: each step runs only while it is empty,
 * so the first failure skips the rest. finally lowers pressure to 50 and stops the engine; done
 * then shows the message, resumes the device and re-enables the start button.
 */
package ui.test;

import config.ConfigStore;

import app.injector.CommandSender2;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;

public final class VisualCheckWorker extends SwingWorker<Object, Object> {

    private final static Logger LOG = LoggerFactory.getLogger(InjectorTestWorker.class);
    private final CommandSender2 device;
    private final Injector injector;
    /**
     * Non-empty means a step failed. Later steps, the ramps and the polling loop all check it, and
     * done picks the dialog from it.
     */
    final StringBuilder errorMessage = new StringBuilder();
    /**
     * Indexes 0 to 3 are read for the step mask, and all entries are counted for the event log.
     */
    private final boolean[] stepFlags;
    private final JButton startButton;
    private final JLabel pressureLabel;

    public VisualCheckWorker(CommandSender2 device, Injector injector, boolean[] stepFlags, JButton startButton, JLabel pressureLabel) {
        this.device = device;
        this.injector = injector;
        this.startButton = startButton;
        this.stepFlags = stepFlags;
        this.pressureLabel = pressureLabel;
    }

    /**
     * SwingWorker runs this on the event thread after doInBackground returns.
     */
    @Override
    protected final void done() {
        if (errorMessage.length() > 0) {
            JOptionPane.showMessageDialog(
                    null,
                    String.format("<html><center><b>%s</b></center></html>", errorMessage.toString()),
                    "Visual check:",
                    JOptionPane.ERROR_MESSAGE
            );
        } else {
            JOptionPane.showMessageDialog(
                    null,
                    String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено!"),
                    "Visual check:",
                    JOptionPane.INFORMATION_MESSAGE
            );
        }
        
        pressureLabel.setText("");
        
        device.setSuspended(false);
        startButton.setEnabled(true);
        LOG.warn("DONE");
        super.done();
    }

    @Override
    protected final Object doInBackground() {
        startButton.setEnabled(false);
        // Number of selected steps; for example, {true, false, true, true} gives 3. It is written
        // with both the start and the end event.
        int stepCount = 0;
        for (boolean f : stepFlags) {
            if (f) {
                stepCount++;
            }
        }
        // The same event is recorded with 1 here and with 0 in finally, all other fields
        // identical, bracketing the run.
        ConfigStore.recordEvent(1, "VISUAL CHECK", 1, injector.getID(), injector.isExt() ? 1 : 0, injector.getName(), stepCount, 1);
        try {
            device.setSuspended(true);
            // Example mask: flags {true, false, true, false} give 1 + 4 = 5.
            if (errorMessage.length() == 0) {
                // the selected steps are sent as a bit mask
                device.sendBaseParams(errorMessage,
                        injector.getInjectorType(),
                        injector.getPiezo(),
                        injector.getOpenTypeID(),
                        injector.getPower(),
                        (stepFlags[0] ? 1 : 0)
                        + (stepFlags[1] ? 2 : 0)
                        + (stepFlags[2] ? 4 : 0)
                        + (stepFlags[3] ? 8 : 0),
                        2, 1000
                );
            }
            if (errorMessage.length() == 0) {
                device.sendVarParams(errorMessage, 0., 50, 500, 50, 4);
            }
            if (errorMessage.length() == 0) {
                // A refused engine start becomes an error, which skips every ramp and hold below;
                // finally still stops the engine.
                if (!device.requestEngineStart()) {
                    errorMessage.append("Не удалось запустить двигатель!");
                }
            }
            if (errorMessage.length() == 0) {
                if (errorMessage.length() == 0) {
                    if (errorMessage.length() == 0) {
                        LOG.info("1 шаг проверки теста на утечку");
                        // A clean run spends about 15 + 90 + 5 + 90 + 5 + 85 = 290 seconds in
                        // ramps and holds, plus polling overhead.
                        rampPressure(50, 250, 15);
                    }
                    if (errorMessage.length() == 0) {
                        sleepWithPolling(90 * 1000);
                    }
                    if (errorMessage.length() == 0) {
                        LOG.info("2 шаг проверки теста на утечку");
                        rampPressure(250, 1300, 5);
                    }
                    if (errorMessage.length() == 0) {
                        sleepWithPolling(90 * 1000);
                    }
                    if (errorMessage.length() == 0) {
                        LOG.info("3 шаг проверки теста на утечку");
                        rampPressure(1300, 1600, 5);
                    }
                    if (errorMessage.length() == 0) {
                        sleepWithPolling(85 * 1000);
                    }
                } else {
                    device.requestEngineStop();
                    errorMessage.append("Не удалось запустить ").append("Visual check!");
                }
            }

        } catch (Exception ex) {
            // Any exception is turned into a message, so done shows the error dialog instead of
            // success.
            LOG.error("{}", ex);
            errorMessage.append("Непредвиденная ошибка интерфейса!");
        } finally {
            // Runs after success, failure or exception. The device stays suspended until done
            // resumes it.
            device.sendPressure(50);
            if (device.cycleCount == 35) {
                device.stopTest();
            }
            device.requestEngineStop();
            ConfigStore.recordEvent(1, "VISUAL CHECK", 0, injector.getID(), injector.isExt() ? 1 : 0, injector.getName(), stepCount, 1);
        }
        return null;
    }

    /**
     * Sends from, then four intermediate levels, then to. The step is a fifth of the span, cut to
     * a multiple of 10: 250 to 1300 gives 1050 / 5 = 210, so the levels are 250, 460, 670, 880,
     * 1090 and then 1300.
     */
    private void rampPressure(int from, int to, int seconds) {
        if (seconds <= 0) {
            return;
        }
        int current = from;
        int step = (to - from) / 5;
        step = step / 10 * 10;

        if (errorMessage.length() == 0) {
            if (!device.sendPressure(from)) {
                errorMessage.append("Не удалось установить давление!");
            }
        }
        pressureLabel.setText(String.valueOf(current));

        for (int i = 0; i < 4 && errorMessage.length() == 0; i++) {
            current += step;

            if (errorMessage.length() == 0) {
                if (!device.sendPressure(current)) {
                    errorMessage.append("Не удалось установить давление!");
                    break;
                }
            }
            pressureLabel.setText(String.valueOf(current));
            sleepWithPolling((seconds / 5) * 1000);
        }
        if (errorMessage.length() == 0) {
            if (!device.sendPressure(to)) {
                errorMessage.append("Не удалось установить давление!");
            }
        }
        pressureLabel.setText(String.valueOf(to));
        // Leftover time, so the total equals seconds. For 15 seconds, the loop sleeps 4 × 3 and
        // this sleeps 15 − 12 = 3.
        sleepWithPolling((seconds - 4 * seconds / 5) * 1000);
    }

    /**
     * Waits about millis milliseconds in passes of roughly one second; each pass re-suspends the
     * device and requests its status unless an error is set. It returns once the deadline passes
     * or an error appears. Interruptions are ignored, and zero or negative millis still makes one
     * pass.
     */
    private void sleepWithPolling(final int millis) {
        final long startTime = System.currentTimeMillis();
        while (true) {
            if (errorMessage.length() == 0) {
                device.setSuspended(true);
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                }
            }
            if (errorMessage.length() == 0) {
                device.requestStatus();
                try {
                    Thread.sleep(5);
                } catch (InterruptedException ex) {
                }
            }
            if ((System.currentTimeMillis() < startTime + millis)
                    && errorMessage.length() == 0) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                }
            }
            if (!((System.currentTimeMillis() < startTime + millis) && errorMessage.length() == 0)) {
                break;
            }
        }
    }
}
