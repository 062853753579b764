/*
 * Runs a manual injector test in the background. It puts the bench into test mode and starts its
 * engine, then visits the selected channels in index order. For each channel it sends base and
 * variable parameters and hands the channel to doTestPlan, which reads the liquid level before,
 * during and after the device's test run and stores a result per position in the test plan. A
 * failing step appends to the shared errors buffer, and most later steps check that buffer, so the
 * first error halts the run. The finally block winds the device down, and done() reports the
 * buffer in a dialog. serviceDevice polls status, pressure and sensors on timers, and the busy and
 * measuring flags let applyPressure put off a pressure change until a level reading ends.
 */
package ui.test;

import config.ConfigStore;

import app.injector.CommandSender2;

import java.awt.Color;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.NumberUtil;
import ui.TestPlan;

/**
 * Worker that drives one test plan across the selected channels; doInBackground does the device
 * work and done() shows the outcome once it finishes.
 */
public class TestRunWorker extends SwingWorker<Object, Object> {
    private static final Logger log = LoggerFactory.getLogger(TestRunWorker.class);

    private final CommandSender2 controller;
    private final Injector injector;
    private final TestPlan testPlan;

    /**
     * Parallel to channelBars by index. The base-parameter mask reads indexes 0 to 3 directly, so
     * this array needs at least four entries.
     */
    private final boolean[] selectedChannels;
    private final SensorPanel[] channelBars;
    private final JButton startButton;

    /**
     * Decides how many injector temperature sensors serviceDevice polls, either 1 or 4.
     */
    private final int channelCount;

    /**
     * Runs on the caller's thread before the worker starts. It clears every bar, not only the
     * selected ones, and reads the channel count once from the config store.
     */
    public TestRunWorker(final CommandSender2 controller,
                         final Injector injector,
                         final TestPlan testPlan,
                         final boolean[] selectedChannels,
                         final SensorPanel[] channelBars,
                         final JButton startButton) {
        this.controller = controller;
        this.injector = injector;
        this.testPlan = testPlan;
        this.channelBars = channelBars;
        this.startButton = startButton;

        this.selectedChannels = selectedChannels;

        for (final SensorPanel channelBar : channelBars) {
            channelBar.progressBar.setValue(0);
            channelBar.progressBar.setIndeterminate(false);
            channelBar.progressBar.setString("...");
            channelBar.setLeftValue(0);
            channelBar.setLeftRange(0, 0);
            channelBar.setRightValue(0);
            channelBar.setRightRange(0, 0);
            channelBar.setTemperature(0);
        }
        // A missing or empty setting, or any value containing the character 1, selects one
        // channel. Any other value, for example "4" or "2", selects four.
        if (ConfigStore.get("CHANEL_COUNT") == null ||
                ConfigStore.get("CHANEL_COUNT").isEmpty() ||
                ConfigStore.get("CHANEL_COUNT").contains("1")) {
            this.channelCount = 1;
        } else {
            this.channelCount = 4;
        }
    }

    /**
     * Checked by sleep, serviceDevice and every loop guard. When it is set, done() leaves the
     * start button disabled.
     */
    boolean cancelled = false;
    /**
     * Error messages gathered during the run. A non-empty buffer marks the run as failed, makes
     * sleep return at once, and is what done() shows to the user.
     */
    final StringBuilder errors = new StringBuilder();
    /**
     * Level reading that the dispensed volume is measured from. doTestPlan may replace it after
     * draining, or when the remaining cycles show no work cycle has run yet.
     */
    private double startLevel = 0.0;

    @Override
    protected Object doInBackground() {
        try {
            boolean success = true;

            int numchanel = 0;
            final String modetest = "MANUAL TEST";
            // Counts the selected channels only so the count can be logged in the start and end
            // event records.
            for (final boolean selectedChannel : selectedChannels) {
                if (selectedChannel) {
                    numchanel++;
                }
            }
            ConfigStore.recordEvent(1, modetest, 1, -1, 1, modetest, numchanel, 0);

            log.debug("Форсунка - {}", injector);
            try {
                // The button is disabled before any device call. Only done() enables it again, and
                // only when the run was not cancelled.
                startButton.setEnabled(false);

                waitForDevice();

                // Every step in this chain runs only if nothing earlier failed. If the test mode
                // cannot be set, the engine is never asked to start.
                if (!cancelled && errors.length() == 0 && !controller.setTestMode(1)) {
                    success = false;
                    errors.append("Не удалось установить режим тестирования форсунок!");
                }
                if (!cancelled && errors.length() == 0 && success) {
                    sleep(50);
                    if (!controller.requestEngineStart()) {
                        success = false;
                        errors.append("Не удалось запустить двигатель!");
                    }
                }
                if (!cancelled && errors.length() == 0 && success) {
                    // размещаем на ProgressBar подпись теста
                    waitForDevice();
                    // Clears the selected bars and labels them with the plan name before any
                    // channel is tested, so channels still waiting show the plan.
                    for (int i = 0; i < selectedChannels.length; ++i) {
                        if (selectedChannels[i]) {
                            channelBars[i].setRightRange(0, 0);
                            channelBars[i].setRightValue(0);
                            channelBars[i].setLeftValue(0);
                            channelBars[i].progressBar.setValue(0);
                            channelBars[i].progressBar.setString(testPlan.getName());
                            channelBars[i].setForeground(Color.BLACK);
                        }
                    }

                    for (int i = 0; i < selectedChannels.length; ++i) {

                        // Once a channel fails, the break statements leave this loop, so later
                        // channels are never tested.
                        if (!cancelled && errors.length() == 0 && selectedChannels[i]) {
                            waitForDevice();

                            sleep(50);

                            // отправим данные об установках теста (маска выбранных каналов - битами)
                            if (!controller.sendBaseParams(
                                    errors,
                                    injector.getInjectorType(),
                                    injector.getPiezo(),
                                    injector.getOpenTypeID(),
                                    injector.getPower(),
                                    (selectedChannels[0] ? 1 : 0) + (selectedChannels[1] ? 2 : 0) + (selectedChannels[2] ? 4 : 0) + (selectedChannels[3] ? 8 : 0),
                                    injector.getPressureControl(), 1000)) {
                                success = false;
                                // sendBaseParams receives the errors buffer and may add its own
                                // message. The generic text is appended only when nothing was
                                // recorded.
                                if (!cancelled && errors.length() == 0) {
                                    errors.append("Не удалось отправить команду общих установок теста.");
                                }
                                break;
                            }
                            // Установим клапан подпора
                            if (injector.getInjectorType() == 1 && injector.getPower() > 36) {
                                if (!controller.sendLockValve(true)) {
                                    success = false;
                                    errors.append("Не удалось включить клапан подпора!");
                                    break;
                                }
                            } else {
                                if (!controller.sendLockValve(false)) {
                                    success = false;
                                    errors.append("Не удалось отключить клапан подпора!");
                                    break;
                                }
                            }
                            // уст скважность
                            if (injector.getPressureControl() == 1) {
                                // Maps the duty percentage onto a 0 to 1023 scale. For example, 50
                                // gives 50 * 1023 / 100 = 511.5, which the cast truncates to 511.
                                // A failure here sets success false without a break, so the check
                                // after the bar update ends the loop.
                                int drv = (int) (testPlan.getDuty() * 1023.0 / 100.0);
                                if (!controller.setDutyDrv(drv)) {
                                    success = false;
                                    errors.append("Не удалось установить скважность!");
                                }
                            } else {
                                // The pressure result is not checked here; only applyPressure
                                // reports pressure failures.
                                controller.sendPressure(testPlan.getPressure());
                            }

                            waitForDevice();
                            sleep(50);
                            channelBars[i].progressBar.setString("Подготовка");


                            // Resets the current channel and the ones after it. Earlier channels
                            // keep the values from their finished runs.
                            for (int j = 0; j < selectedChannels.length; ++j) {
                                if (selectedChannels[j] && j >= i) {
                                    channelBars[j].setRightRange(0, 0);
                                    channelBars[j].setRightValue(0);
                                    channelBars[j].setLeftValue(0);
                                    channelBars[j].progressBar.setValue(0);
                                    channelBars[j].progressBar.setString(testPlan.getName());
                                    channelBars[j].setForeground(Color.BLACK);
                                }
                            }
                            waitForDevice();
                            sleep(10);


                            channelBars[i].setForeground(Color.BLACK);
                            channelBars[i].progressBar.setIndeterminate(true);
                            channelBars[i].progressBar.setValue(100);
                            channelBars[i].progressBar.setString(testPlan.getName());

                            // Folds any message a helper left in the buffer into success, so a
                            // failure without a false return also stops the channel.
                            success = success && (errors.length() == 0);
                            if (success) {
                                log.info("Передача переменных для тест-плана");
                                log.info("Передача переменных параметров теста:");
                                log.info("Тест {}", testPlan);
                                // число холостых циклов 1250/1000/750/500 передаётся кодами 254..251
                                success = success && controller.sendVarParams(errors,
                                        testPlan.getFilling(),
                                        210, testPlan.getDuration(),
                                        testPlan.getCyclesIdle() == 1250 ? 254 : testPlan.getCyclesIdle() == 1000 ? 253 : testPlan.getCyclesIdle() == 750 ? 252 : testPlan.getCyclesIdle() == 500 ? 251 : testPlan.getCyclesIdle(),
                                        testPlan.isOutlet() ? 2 : 1);
                                if (!success) {
                                    break;
                                }
                                // The device numbers positions from 1, so array index i is sent as
                                // i + 1.
                                if (!controller.setInjectorPosition(i + 1)) {
                                    success = false;
                                    errors.append("Не удалость указать позицию форсунки!");
                                    break;
                                }

                                success = success && controller.setPowerRegister(errors, injector.getPower());
                                if (!success) {
                                    if (!cancelled && errors.length() == 0)
                                        errors.append("Не удалось установить напряжение форсунки!");
                                    break;
                                }

                                // If doTestPlan fails, the break skips the reset below. The
                                // finally block clears the working flag on every plan in
                                // TestPlan.data.
                                testPlan.setWorking(true);

                                success = success && doTestPlan(i);

                                if (!success) {
                                    break;
                                }

                                testPlan.setWorking(false);
                            }
                            // Stops the animation only on enabled bars. A failure then leaves the
                            // channel loop through the following check.
                            if (channelBars[i].isEnabled()) {
                                channelBars[i].progressBar.setIndeterminate(false);
                                channelBars[i].progressBar.setValue(100);
                            }
                            if (!success)
                                break;
                        }
                    }
                }
            } catch (Exception ex) {
                log.error("", ex);
                errors.append("Непредвиденная ошибка интерфейса!");
            } finally {
                for (TestPlan plan : TestPlan.data) {
                    plan.setWorking(false);
                }

                // stopTest is skipped only when the controller's cycle count is 36. The pressure,
                // pressure-mode and engine-stop calls that follow run in every case.
                if (controller.cycleCount != 36) {
                    controller.stopTest();
                }
                controller.sendPressure(100);
                controller.setPressureControlMode(3);
                controller.requestEngineStop();
                controller.setSuspended(false);
                // Uses the same arguments as the opening event record except the third, which is 0
                // here instead of 1.
                ConfigStore.recordEvent(1, modetest, 0, -1, 1, modetest, numchanel, 0);
            }
        } catch (Exception ex) {

            log.error("", ex);
            errors.append("Непредвиденная ошибка интерфейса!");
        }

        return null;
    }

    /**
     * SwingWorker calls this on the event thread after doInBackground returns. It ends the
     * animation on the selected bars and runs one last service pass.
     */
    @Override
    protected void done() {
        for (int i = 0; i < selectedChannels.length; ++i) {
            if (selectedChannels[i]) {
                channelBars[i].progressBar.setIndeterminate(false);
            }
        }
        // serviceDevice sends no requests when the buffer holds an error, so this pass polls the
        // device only after a clean run.
        serviceDevice();
        // Clears the suspended flag that waitForDevice may have set, even when the finally block
        // already cleared it.
        controller.setSuspended(false);
        if (errors.length() > 0) {
            // The messages are placed in centered bold HTML. Several messages are joined with no
            // separator, because the appends add none.
            JOptionPane.showMessageDialog(null,
                    String.format("<html><center><b>%s</b></center></html>",
                            errors.toString()), "Тестирование форсунок!", JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null,
                    String.format("<html><center><b>%s</b></center></html>",
                            "Тестирование завершено успешно, проверте результаты!"), "Тестирование форсунок!", JOptionPane.INFORMATION_MESSAGE);
        }
        if (!cancelled) {
            startButton.setEnabled(true);
        }
        log.warn("DONE");
        super.done();
    }

    /**
     * Pauses only while the run is healthy. Once the worker is cancelled, an error is recorded, or
     * applyPressure holds busy, the call returns at once, so the steps left run without delay. An
     * interrupt is swallowed.
     */
    private void sleep(final int millis) {
        try {
            if (!cancelled && !busy && errors.length() == 0)
                Thread.sleep(millis);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * Blocks while the controller reports paused, checking again each 50 ms and marking the
     * controller suspended. The flag is cleared only in the finally block and in done().
     */
    private void waitForDevice() {
        while (controller.paused) {
            controller.setSuspended(true);
            sleep(50);
        }
    }

    /**
     * Converts a filling value into the divisor that level changes are scaled by. For example, if
     * computeDelay returns 1000, the divisor is 1000 * 0.040 = 40.0.
     */
    private static double volumeFromFilling(double filling) {
        int W = CommandSender2.computeDelay(filling);

        final double result = W * 0.040;

        log.debug("result {},  filling {}, workCycle {}", result, filling, W);

        return result;
    }

    /**
     * Runs the measured part of a test for bar index idx and stores the result at position idx +
     * 1. It returns false, recording a null result in most failure paths, when any device step
     * fails or the run is cancelled.
     */
    boolean doTestPlan(int idx) {
        boolean result = true;

        waitForDevice();
        sleep(50);

        double fill = testPlan.getFilling();
        double variation = testPlan.getVariation();
        // An outlet plan shows its expected range on the right side of the bar, otherwise on the
        // left. Readings later go to the same side.
        if (testPlan.isOutlet()) {
            channelBars[idx].setRightRange(fill, variation);
        } else {
            channelBars[idx].setLeftRange(fill, variation);
        }
        channelBars[idx].progressBar.setValue(100);
        channelBars[idx].progressBar.setIndeterminate(true);

        if (errors.length() == 0 && !controller.setFrequency(testPlan.getFrequency())) {
            result = false;
            errors.append("Не удалось установить частоту врысков!");
        }

        if (result) {
            // Установим клапан подпора, клапан разрежения
            if (testPlan.getValve() == 2) {
                if (errors.length() == 0 && !controller.sendLockValve(true)) {
                    result = false;
                    errors.append("Не удалось включить клапан подпора!");
                }
            } else {
                if (errors.length() == 0 && !controller.sendLockValve(false)) {
                    result = false;
                    errors.append("Не удалось отключить клапан подпора!");
                }
            }

            if (testPlan.getValve() == 1) {
                if (errors.length() == 0 && !controller.sendVenturiValve(true)) {
                    result = false;
                    errors.append("Не удалось вклюить клапан разрежения!");
                }
            } else {
                if (errors.length() == 0 && !controller.sendVenturiValve(false)) {
                    result = false;
                    errors.append("Не удалось выключить клапан разрежения!");
                }
            }

            // Uses the buffer too, so a valve failure that was recorded stops the run here. The
            // generic message is added only when none was recorded.
            result = result && errors.length() == 0 && controller.setWorkCycles(testPlan.getCyclesWork());
            if (!result) {
                if (errors.length() == 0) {
                    errors.append("Не удалось установить количество рабочих циклов!");
                }
            } else {

                log.info("{}", "Начальный замер уровня жидкости!");

                if (!cancelled && errors.length() == 0) {
                    // While measuring is true, applyPressure only sets busy and returns, so no
                    // pressure command is sent during a level reading.
                    measuring = true;
                    if (controller.checkLiquidLevel()) {
                        startLevel = controller.liquidLevel;

                        // A high starting level calls for draining first. Example: a start level
                        // of 150 with a fill of 250 drains, but with a fill of 100 it does not. A
                        // level above 200 always drains.
                        if (startLevel > 200 || (fill >= 200 && startLevel > 100)) {
                            log.info("{}", "Необходимо выполнить подготовку!");
                            waitForDevice();
                            channelBars[idx].progressBar.setString("Подготовка");
                            channelBars[idx].progressBar.setValue(0);
                            channelBars[idx].progressBar.setIndeterminate(true);
                            if (!controller.drainLiquid()) {
                                errors.append("Произошла ошибка во время подготовки!");
                                testPlan.setResult(idx + 1, null);
                                result = false;
                            } else {
                                // Waits up to 10 s after draining and keeps polling the device.
                                // The wait ends early on cancellation or error.
                                long timeoutTime = System.currentTimeMillis() + 10000; //10 sec

                                do {
                                    log.trace("Pause After Draining {}  - Слив ", timeoutTime - System.currentTimeMillis());
                                    serviceDevice();
                                    sleep(50);
                                } while (timeoutTime > System.currentTimeMillis() && !cancelled && errors.length() == 0);
                                serviceDevice();
                                log.info("{}", "Повторный замер уровня жидкости!");

                                if (!controller.checkLiquidLevel()) {
                                    errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                                    testPlan.setResult(idx + 1, null);
                                    result = false;
                                } else {
                                    // The level reading after draining becomes the new baseline.
                                    startLevel = controller.liquidLevel;
                                }
                            }
                        }
                        if (result) {
                            // Five more readings for the log. They update controller.liquidLevel
                            // but not startLevel.
                            for (int i = 0; i < 5; ++i) {
                                serviceDevice();
                                controller.checkLiquidLevel();
                                log.debug("Начальный замер № {} - результат - {}", i, controller.liquidLevel);
                                sleep(50);
                            }
                            measuring = false;
                            // A nonzero busy here means applyPressure was called during the
                            // reading and put off its work. Calling it again now sends the
                            // pressure.
                            if (busy) applyPressure();
                            sleep(50);
                            if (!cancelled && errors.length() == 0) {
                                // startTest receives the buffer and may record its own failure
                                // message, so this branch adds a generic one.
                                if (controller.startTest(errors)) {
                                    log.info("Запуск теста {}, напряжение {}", testPlan.getName(), injector.getPower());
                                    channelBars[idx].progressBar.setString(testPlan.getName());
                                    channelBars[idx].progressBar.setIndeterminate(false);
                                    channelBars[idx].progressBar.setValue(100);
                                    channelBars[idx].progressBar.setIndeterminate(true);

                                    applyPressure();

                                    // Runs as long as the controller's cycle count stays at 35.
                                    // Each pass services the device, reads the level and updates
                                    // the live result.
                                    while (controller.cycleCount == 35) {
                                        waitForDevice();

                                        serviceDevice();

                                        if (cancelled || errors.length() != 0) {
                                            result = false;
                                            break;
                                        }

                                        log.info("проверка состояния выполнения теста ...");
                                        // дальше будем запрашивать уровень жидкости
                                        sleep(50);

                                        measuring = true;

                                        if (!controller.checkLiquidLevel()) {
                                            log.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                                        } else {
                                            int WC = testPlan.getCyclesWork();
                                            // Work cycles done so far: the plan's work cycles
                                            // minus those the device reports remaining. A count of
                                            // zero means nothing has run yet, so the current level
                                            // becomes the baseline.
                                            int liqCycle = WC - controller.restCycles;
                                            if (liqCycle == 0) {
                                                startLevel = controller.liquidLevel;
                                            }

                                            double amountML = controller.liquidLevel - startLevel;
                                            log.info("Уровень жидкости: начальный {}, текущий {}, разница {}", startLevel, controller.liquidLevel, amountML);
                                            // Extrapolates only after at least 2 units of rise and
                                            // more than 77 cycles. Example: a rise of 10 after 100
                                            // of 1000 cycles, with a divisor of 40, gives 10 / 100
                                            // * 1000 / 40 = 2.5 before rounding.
                                            if (amountML >= 2 && liqCycle > 77) {
                                                double vol = NumberUtil.round(amountML / liqCycle * WC / volumeFromFilling(fill), 1);
                                                testPlan.setResult(idx + 1, vol);

                                                if (testPlan.isOutlet()) {
                                                    // The bar shows the rise measured so far without
                                                    // extrapolation, for example 10 / 40 = 0.25 before
                                                    // rounding.
                                                    channelBars[idx].setRightValue(NumberUtil.round(amountML / volumeFromFilling(fill), 1));
                                                } else {
                                                    channelBars[idx].setLeftValue(NumberUtil.round(amountML / volumeFromFilling(fill), 1));
                                                }
                                            }
                                            channelBars[idx].progressBar.setIndeterminate(true);

                                            sleep(50);
                                        }

                                        // Leaves the run loop when an error was recorded during
                                        // the reading. result stays true here, and the final block
                                        // below then records null and false.
                                        if (!cancelled && errors.length() != 0) {
                                            break;
                                        }

                                        measuring = false;

                                        if (busy) applyPressure();
                                        // Waits up to 1 s between readings and keeps servicing the
                                        // device. The wait ends as soon as the cycle count leaves
                                        // 35.
                                        long timeoutTime = System.currentTimeMillis() + 1000;

                                        do {
                                            log.trace("Pause waitTest {} - проверка состояния выполнения теста", timeoutTime - System.currentTimeMillis());
                                            if (controller.cycleCount == 35) {
                                                serviceDevice();
                                                sleep(50);
                                            }
                                        } while (timeoutTime > System.currentTimeMillis() && controller.cycleCount == 35 && !cancelled && errors.length() == 0);

                                    }
                                    // After the device leaves the running state, it waits another
                                    // second before taking the final level.
                                    if (!cancelled && errors.length() == 0) {
                                        log.info("{}", "Окончательный замер уровня жидкости!");

                                        waitForDevice();
                                        serviceDevice();

                                        long timeoutTime = System.currentTimeMillis() + 1000;

                                        do {
                                            log.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", timeoutTime - System.currentTimeMillis());
                                            serviceDevice();
                                            sleep(50);
                                        } while (!cancelled && errors.length() == 0 && timeoutTime > System.currentTimeMillis());

                                        measuring = true;

                                        if (controller.checkLiquidLevel()) {
                                            double amountML = controller.liquidLevel - startLevel;
                                            log.info("Уровень жидкости: начальный {}, текущий {}, разница {}", startLevel, controller.liquidLevel, amountML);
                                            // Replaces the live extrapolated value with the total
                                            // rise divided by the filling divisor. A negative rise
                                            // leaves the last stored result as it was.
                                            if (amountML >= 0) {

                                                testPlan.setResult(idx + 1, NumberUtil.round(amountML / volumeFromFilling(fill), 1));

                                                if (testPlan.isOutlet()) {
                                                    channelBars[idx].setRightValue(NumberUtil.round(amountML / volumeFromFilling(fill), 1));
                                                } else {
                                                    channelBars[idx].setLeftValue(NumberUtil.round(amountML / volumeFromFilling(fill), 1));
                                                }
                                            }
                                            // Two more readings for the log only. Afterwards any
                                            // pressure change put off during measurement is
                                            // applied.
                                            for (int i = 0; i < 2; ++i) {
                                                serviceDevice();
                                                controller.checkLiquidLevel();
                                                log.debug("Филальный замер № {} - результат - {}", i, controller.liquidLevel);
                                                sleep(50);
                                            }
                                            measuring = false;
                                            if (busy) applyPressure();
                                        } else {
                                            errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                                            testPlan.setResult(idx + 1, null);
                                            result = false;
                                        }

                                    } else {
                                        // Reached when the run was cancelled or failed during
                                        // polling, so the position gets a null result.
                                        testPlan.setResult(idx + 1, null);
                                        result = false;
                                    }
                                } else {
                                    errors.append("Не удалость отправить комманду запуска теста!");
                                    testPlan.setResult(idx + 1, null);
                                    result = false;
                                }
                            } else {
                                testPlan.setResult(idx + 1, null);
                                result = false;
                            }
                        }
                    } else {
                        errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                        testPlan.setResult(idx + 1, null);
                        result = false;
                    }
                } else {
                    testPlan.setResult(idx + 1, null);
                    result = false;
                }
            }
        }

        return result;
    }

    /**
     * Times, in milliseconds since the epoch, when serviceDevice next sends each group of
     * requests. A zero value means the group is due now.
     */
    private long nextStatusAt = 0;
    private long nextPressureAt = 0;
    private long nextSensorAt = 0;

    /**
     * Sends polling requests when they are due and does nothing while busy, cancelled or after an
     * error. Example: a status request at t sets the next status for t+500 and the next pressure
     * for t+250. It also resets the sensor time to 0, so the sensors are polled on the same call.
     * That 3000 ms sensor delay is reset again at the next status request.
     */
    private void serviceDevice() {
        if (System.currentTimeMillis() >= nextStatusAt && !cancelled && !busy && errors.length() == 0) {
            controller.requestStatus();
            nextStatusAt = System.currentTimeMillis() + 500;
            nextPressureAt = nextStatusAt - 250;
            nextSensorAt = 0;
            sleep(50);
        }
        if (System.currentTimeMillis() >= nextPressureAt && !cancelled && !busy && errors.length() == 0) {
            controller.requestRealPressure();
            sleep(50);
            controller.checkDutyDrv();
            sleep(50);
            nextPressureAt = System.currentTimeMillis() + 500;
        }

        // The inner checks repeat busy, because a sleep between requests is skipped while
        // applyPressure holds busy, and busy can turn on partway through.
        if (System.currentTimeMillis() >= nextSensorAt && !cancelled && errors.length() == 0) {

            if (!cancelled && !busy && errors.length() == 0) {
                controller.checkTankTemperature();
                sleep(100);
            }
            if (!cancelled && !busy && errors.length() == 0) {
                controller.requestPower();
                sleep(50);
            }
            // The number of temperature requests follows channelCount: 1 asks only injector 1, and
            // 4 asks all four injectors.
            if (!cancelled && !busy && errors.length() == 0 && channelCount > 0) {
                controller.requestInjector1Temperature();
                sleep(50);
            }
            if (!cancelled && !busy && errors.length() == 0 && channelCount > 1) {
                controller.requestInjector2Temperature();
                sleep(50);
            }
            if (!cancelled && !busy && errors.length() == 0 && channelCount > 2) {
                controller.requestInjector3Temperature();
                sleep(50);
            }
            if (!cancelled && !busy && errors.length() == 0 && channelCount > 3) {
                controller.requestInjector4Temperature();
                sleep(50);
            }
            nextSensorAt = System.currentTimeMillis() + 3000;
        }
    }

    /**
     * Set while applyPressure runs. sleep and serviceDevice skip their work while it is set. If
     * applyPressure returns early because of measuring, busy stays set, which tells the caller to
     * call again later.
     */
    private boolean busy = false;
    /**
     * Set around level readings in doTestPlan so that applyPressure puts off its device commands.
     */
    private boolean measuring = false;

    /**
     * Sends the plan pressure unless a level reading is in progress, in which case it only marks
     * itself pending through busy. With an amperage of 55 or more it reads the engine registers
     * first, and when cycles is at most 200 it writes cycles + 2, for example 150 becomes 152.
     */
    public final void applyPressure() {
        busy = true;
        if(measuring) return;
        if (controller.amperage>=55){
            controller.requestEngineRegisters();
            if(controller.cycles<=200){
                controller.sendEngineRegister(controller.cycles+2);
            }
        }

        // Skipped once any error is recorded. A failed send logs the message and adds it to the
        // buffer, which stops the run.
        if (errors.length() == 0 && !controller.sendPressure(testPlan.getPressure())) {
            log.error("{}", "Не удалось установить давление!");
            errors.append("Не удалось установить давление!");
        }
        busy = false;
    }

}
