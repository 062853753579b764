/*
 * Runs an injector test on the rig in a Swing background thread and writes the results into the
 * shared TestPlan.data rows and the per-channel sensor panels. The constructor queues the selected
 * rows (ISA, then LT, then the rest), clears old results and reads options from ConfigStore.
 * doInBackground sets test mode and starts the engine. Then, for each queued row and selected
 * channel, it may blow or warm the injector and runs ISA detection or injectAndMeasure. It ends
 * with a final blow or warm-up and a finally block that idles the rig. A non-empty errors builder
 * is the abort signal for nearly every step. done() reports the errors or saves a results file.
 */
package ui.test;

import config.ConfigStore;

import app.injector.CommandSender2;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.joda.time.LocalDateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.Injector;
import ui.NumberUtil;
import ui.TestPlan;
import ui.gaure.Power;

import static ui.TestPlan.data;

/**
 * doInBackground returns null on every path except the venturi-valve failure in the closing
 * warm-up, which returns Boolean false. done() never reads that value, so results travel only
 * through TestPlan.data, the panels and errors.
 */
public class InjectorTestWorker extends SwingWorker<Object, Object> {
    private final static Logger log = LoggerFactory.getLogger(InjectorTestWorker.class);

    /**
     * Set to 1 when TEST_FAST_TEST is exactly "1", otherwise 0. Besides switching fast behaviour
     * on, it is the tolerance in injectAndMeasure: a reading within 1.0 of the previous one counts
     * as stable. In fast mode, draining also starts once the starting level reaches 500.
     */
    private final double fastMode;
    /**
     * Set to 1 or 4 from CHANEL_COUNT. It is read only in two places: pollDevice, to decide how
     * many injector temperatures to request, and the extra lock-valve step for venturi rows in
     * injectAndMeasure.
     */
    private final int channelCount ;
    /**
     * Runoff pause after draining, in milliseconds. It also feeds the idle-cycle count computed
     * for LL0 and VE0 rows.
     */
    private final int runoffWaitMs;
    /**
     * When true, outlet-row results are multiplied by the row frequency divided by 1000, for both
     * live and final values.
     */
    private final boolean checkOutletByTime;
    /**
     * When true, a final outlet result above the row's filling plus variation is recorded as an
     * error, which ends the run.
     */
    private final boolean breakOnOutlet;
    /**
     * Both default to true when the key is missing. When set, LL (or VE) rows skip the warm-up
     * before the row and warm up inside injectAndMeasure instead, after any draining.
     */
    private final boolean llWarming;
    private final boolean veWarming;

    /**
     * Rig command interface. The results of its requests are read back from its public fields,
     * such as cycleCount, blowing, warming, liquidLevel, restCycles, realPressure, attempts,
     * buffer2 and paused.
     */
    private final CommandSender2 rig;
    private final Injector injector;
    /**
     * Channel flags by zero-based index. The constructor and channelMask read indexes 0 to 3, so
     * the array needs four entries; progressBars is indexed in parallel.
     */
    private final boolean[] channelSelected;
    private final SensorPanel[] progressBars;
    private final JButton startButton;
    private final AbstractTableModel tableModel;
    /**
     * Row indexes into TestPlan.data in run order, each present at most once, filled by the
     * constructor.
     */
    private final LinkedList<Integer> pending;
    /**
     * Power values tried in order during ISA detection. When empty, the main loop skips ISA rows
     * and the run is logged as TEST instead of ISA.
     */
    private final int[] isaValues;
    private final Power display;
    /**
     * Highest requested pressure among the selected rows, with a null pressure counted as 0. It is
     * compared with pressureLimit at the end of the constructor.
     */
    private int maxPressure = 0;
    /**
     * Sensor pressure limit: the rig's pressureSensor[1] times 100. A value of 0 turns the check
     * off.
     */
    private int pressureLimit = 0;
    /**
     * Injector power at construction time. It is used whenever a channel has no ISA power or the
     * injector is not piezo, and it is restored on the rig in the finally block.
     */
    private final Integer defaultPower;

    /**
     * Prepares the run before the worker starts: queries the rig pressure sensor, builds the row
     * queue, clears previous results, resets all sensor panels, drops low ISA powers and reads
     * options. A problem found here is left in errors, so doInBackground returns without touching
     * the rig.
     */
    public InjectorTestWorker(CommandSender2 rig, Power display, Injector injector, boolean[] channelSelected,
                              SensorPanel[] progressBars, JButton startButton, AbstractTableModel tableModel,
                              int[] isaValues) {
        startTime = System.currentTimeMillis();
        // checkPressure must come before pressureSensor is read. For example, a sensor value of 16
        // gives a limit of 1600.
        rig.checkPressure();
        this.pressureLimit = rig.pressureSensor[1] * 100;
        errors = new StringBuilder();
        this.stopped = false;
        this.blowDone = false;
        this.warmDone = false;

        this.pollDeadline = 0;
        this.startLevel = 0d;

        this.rig = rig;
        this.injector = injector;
        this.progressBars = progressBars;
        this.startButton = startButton;
        this.tableModel = tableModel;
        this.defaultPower = injector.getPower();
        this.channelSelected = channelSelected;
        this.display = display;
        this.isaValues = isaValues;
        this.pending = new LinkedList<>();

        // The first pass finds maxPressure over the selected rows. For each selected ISA row, when
        // ISA values were given, it clears that row's result and the injector's ISA power on every
        // selected channel. It then queues the row so ISA detection runs first.
        for (int w=0;w<data.size();w++) {
            if (data.get(w).isSelected()) {
                maxPressure = Math.max(maxPressure, data.get(w).getPressure() == null ? 0 : data.get(w).getPressure());
                if (data.get(w).getName().contains("ISA") && isaValues.length > 0) {
                    for (int i = 0; i < 4; i++) {
                        if (channelSelected[i]) {
                            injector.setISAPower(i + 1, null);
                            data.get(w).setResult(i + 1, null);
                        }
                    }
                    if (isaValues.length > 0 && pending.indexOf(w) < 0)
                        pending.add(w);
                }
            }
        }

        // The second pass queues selected LT rows right after the ISA rows.
        for (int w=0;w<data.size();w++) {
            if (data.get(w).isSelected() && data.get(w).getName().contains("LT") && pending.indexOf(w) < 0)
                pending.add(w);
        }

        // The third pass queues all remaining selected rows in table order, which also picks up
        // ISA rows when isaValues is empty. Example: selected rows LL0, ISA, LT1 and VE at indexes
        // 0 to 3, with ISA values given, produce the queue 1, 2, 0, 3.
        for (int w=0;w<data.size();w++) {
            if (data.get(w).isSelected() && pending.indexOf(w) < 0)
                pending.add(w);
        }

        // Clears the results of selected non-ISA rows on selected channels, so stale numbers are
        // not shown while the new run fills them in.
        for (TestPlan tp : data) {
            for (int i = 0; i < 4; i++) {
                if (!tp.getName().contains("ISA") && channelSelected[i] && tp.isSelected()) {
                    tp.setResult(i + 1, null);
                }
            }
        }
        // Redraws the whole table after the results were cleared.
        tableModel.fireTableDataChanged();

        // Resets every panel, selected or not, to an empty state before the run.
        for (SensorPanel pb : progressBars) {
            pb.progressBar.setValue(0);
            pb.progressBar.setIndeterminate(false);
            pb.progressBar.setString("...");
            pb.setLeftValue(0);
            pb.setLeftRange(0, 0);
            pb.setRightValue(0);
            pb.setRightRange(0, 0);
            pb.setTemperature(0);
        }

        // ISA powers below 70 are discarded, so those channels fall back to defaultPower. For
        // example, a stored 65 becomes null while 90 is kept.
        for (int i=1; i<=4; i++) {
            if (injector.getISAPower(i) != null && injector.getISAPower(i)<70) {
                injector.setISAPower(i, null);
            }
        }

        // A missing or empty key, or any value containing the character 1 such as "1" or "10",
        // means one channel; everything else means four.
        if (ConfigStore.get("CHANEL_COUNT") == null || ConfigStore.get("CHANEL_COUNT").isEmpty()|| ConfigStore.get("CHANEL_COUNT").contains("1")) {
            channelCount = 1;
        } else {
            channelCount = 4;
        }

        // The delay is configured in whole seconds. "3" gives 3000 ms and a missing key gives 5000
        // ms. A value that fails to parse logs the exception and also uses 5 seconds.
        if (ConfigStore.get("TEST_WAIT_RUNOFF") == null || ConfigStore.get("TEST_WAIT_RUNOFF").isEmpty()) {
            runoffWaitMs = 5000;
        } else {
            int delaySec;
            try {
                delaySec = Integer.valueOf(ConfigStore.get("TEST_WAIT_RUNOFF"));
            } catch (Exception e) {
                delaySec = 5;
                log.error("", e);
            }
            runoffWaitMs = delaySec * 1000;
        }
        // Only the exact value "1" turns these options on.
        if (ConfigStore.get("TEST_BREAK_OUTLET") == null || ConfigStore.get("TEST_BREAK_OUTLET").isEmpty()) {
            breakOnOutlet = false;
        } else {
            breakOnOutlet = ConfigStore.get("TEST_BREAK_OUTLET").equals("1");
        }
        if (ConfigStore.get("TEST_CHECK_OUTLET_BY_TIME") == null || ConfigStore.get("TEST_CHECK_OUTLET_BY_TIME").isEmpty()) {
            checkOutletByTime = false;
        } else {
            checkOutletByTime = ConfigStore.get("TEST_CHECK_OUTLET_BY_TIME").equals("1");
        }
        if (ConfigStore.get("TEST_FAST_TEST") == null || ConfigStore.get("TEST_FAST_TEST").isEmpty() || !ConfigStore.get("TEST_FAST_TEST").equals("1")) {
            fastMode = 0;
        } else {
            fastMode = 1;
        }

        // Unlike the other options, these default to true when the key is absent. Any present
        // value other than "1" turns warming inside the measurement off.
        if (ConfigStore.get("TEST_WARMING_LL") == null || ConfigStore.get("TEST_WARMING_LL").equals("1")) {
            llWarming = true;
        } else {
            llWarming = false;
        }

        if (ConfigStore.get("TEST_WARMING_VE") == null || ConfigStore.get("TEST_WARMING_VE").equals("1")) {
            veWarming = true;
        } else {
            veWarming = false;
        }
        // Example: a limit of 1600 and a selected row at 1800 record this error, so doInBackground
        // exits immediately.
        if (pressureLimit > 0 && maxPressure > pressureLimit) {
            errors.append("Заказанное давление превышает предел датчика давления!");
        }
    }

    /**
     * Checked by pause() and by most wait loops. Once it is true, pauses no longer sleep, those
     * loops end, and done() leaves the start button disabled.
     */
    boolean stopped;
    /**
     * Collects error messages and doubles as the abort signal: almost every step runs only while
     * it is empty. done() shows its text in an error dialog.
     */
    final StringBuilder errors;
    /**
     * Set true after a successful blow so later rows and channels skip it; the final phase blows
     * only if it is still false. The piezo pre-blow and type 1 piezo ST rows set it back to false.
     */
    private boolean blowDone;
    /**
     * Set true after a successful warm-up. The per-row and final warm-ups run only while it is
     * false.
     */
    private boolean warmDone;

    /**
     * True once base parameters have been sent for the current rig state. Blowing or warming
     * clears it, so base parameters go out again before the next measurement.
     */
    private boolean commandSent = false;
    private long startTime;
    /**
     * Schedule for pollDevice, as System.currentTimeMillis() times. sampleDeadline paces status
     * requests, pollDeadline the pressure and duty requests, and statusDeadline the temperature
     * and power requests.
     */
    private long pollDeadline;
    private long statusDeadline = 0, sampleDeadline = 0;
    /**
     * Liquid-level baseline for the measurement in progress. It is measured before injecting and
     * replaced while the rig reports no cycles done yet.
     */
    private double startLevel;

    /**
     * Runs the whole test on the worker thread; results go to TestPlan.data and errors rather than
     * to the return value. Each stage checks stopped and errors before it runs, so the first
     * failure skips the remaining stages and falls through to the finally block.
     */
    @Override
    protected Object doInBackground() {
        boolean retValue;
        // A constructor error returns here, before the try block. No start event is recorded and
        // the finally cleanup does not run, but done() still shows the message.
        if (errors.length() > 0) {
            return null;
        }

        log.debug("START TEST");
        rig.readFirmwareVersion();
        int channels = 0;
        int tests = 0;
        // For an ISA run the test count is recorded as 1; otherwise it is the number of selected
        // rows. The same values are recorded again, with 0 as the third argument, in the finally
        // block.
        String testTitle = this.isaValues.length > 0 ? "ISA" : "TEST";
        for(boolean b : channelSelected) if (b) channels++;
        if (testTitle.equals("TEST")) {
            for(TestPlan tp : data) if (tp.isSelected()) tests++;
        } else {
            tests = 1;
        }
        ConfigStore.recordEvent(1, testTitle, 1, injector.getID(), injector.isExt() ? 1 : 0,
                injector.getName(), channels, tests);
        log.debug("Форсунка - {}", injector);
        try {
            // Disabled for the run; done() enables it again unless the run was stopped.
            startButton.setEnabled(false);

            waitIdle();

            // Test mode is set first, then the engine is started after a 50 ms gap. Each step runs
            // only if everything before it succeeded.
            if (!stopped && errors.length() == 0) {
                if (!rig.setTestMode(1)) {
                    errors.append("Не удалось установить режим тестирования форсунок!");
                }
            }
            if (!stopped && errors.length() == 0) {
                pause(50);
                if (!rig.requestEngineStart()) {
                    errors.append("Не удалось запустить двигатель!");
                }
            }

            if (!stopped && errors.length() == 0) {
                // A row is skipped when it is unselected, when its name contains C2I, or when it
                // is an ISA row and no ISA values were given. Once an error is recorded, all
                // remaining rows are skipped too.
                for (Integer w : pending)
                    if (data.get(w).isSelected() && (!data.get(w).getName().contains("ISA") || this.isaValues.length !=0) && !data.get(w).getName().contains("C2I") && !stopped && errors.length() == 0) {

                        waitIdle();

                        // Shows the row name on each selected channel's panel and clears its
                        // gauges.
                        for (int i = 0; i < channelSelected.length; i++) {
                            if (channelSelected[i]) {
                                progressBars[i].setRightRange(0, 0);
                                progressBars[i].setRightValue(0);
                                progressBars[i].setLeftValue(0);
                                progressBars[i].progressBar.setValue(0);
                                progressBars[i].progressBar.setString(data.get(w).getName());
                                progressBars[i].setForeground(Color.BLACK);
                            }
                        }
                        // Channels are measured one at a time. A break leaves only this channel
                        // loop, and the error that usually caused it keeps later rows from
                        // running.
                        for (int i = 0; i < channelSelected.length; i++) {
                            if (stopped || errors.length() > 0 || !channelSelected[i])
                                continue;

                            waitIdle();


                            // Base parameters are sent once and reused until blowing or warming
                            // clears commandSent. A piezo injector with a stored ISA power on this
                            // channel uses that power, otherwise defaultPower is used. The mask
                            // covers all checked channels.
                            if (!commandSent) {
                                pause(50);
                                if (!rig.sendBaseParams(errors, injector.getInjectorType(), injector.getPiezo(),
                                        injector.getOpenTypeID(),
                                        injector.getPiezo() == 1 && injector.getISAPower(i + 1) != null ? injector.getISAPower(i + 1) : defaultPower,
                                        channelMask(), injector.getPressureControl(), 1000
                                )) {
                                    if (!stopped && errors.length() == 0) {
                                        errors.append("Не удалось отправить команду общих установок теста.");
                                    }
                                    break;
                                }
                                pause(100);
                                commandSent = true;
                            }

                            waitIdle();
                            pause(50);

                            progressBars[i].progressBar.setString("Подготовка");

                            // Only this and later channels are reset, so finished results on
                            // earlier channels stay visible.
                            for (int j = 0; j < channelSelected.length; j++) {
                                if (channelSelected[j] && j >= i) {
                                    progressBars[j].setRightRange(0, 0);
                                    progressBars[j].setRightValue(0);
                                    progressBars[j].setLeftValue(0);
                                    progressBars[j].progressBar.setValue(0);
                                    progressBars[j].progressBar.setString(data.get(w).getName());
                                    progressBars[j].setForeground(Color.BLACK);
                                }
                            }

                            waitIdle();
                            pause(50);

                            // Row parameters go to the rig before the blow decision; a failed send
                            // ends this channel loop.
                            if (!sendTestParams(errors, data.get(w))) {
                                break;
                            }

                            // Blowing runs once per run unless a flag reset asks for it again, and
                            // only for injectors that require it.
                            if (errors.length() == 0 && injector.isBlowing() && (!blowDone)) {
                                // A type 1 piezo injector gets a preliminary blow that watches the
                                // liquid level, draining first if needed, before the standard blow
                                // below.
                                if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {

                                    waitIdle();
                                    log.info("Запущено продувку BOSCH PIEZO... ");
                                    for (int j = 0; j < channelSelected.length; j++) {
                                        if (channelSelected[j]) {
                                            progressBars[j].setRightRange(0, 0);
                                            progressBars[j].setRightValue(0);
                                            progressBars[j].setLeftValue(0);
                                            progressBars[j].progressBar.setValue(0);
                                            progressBars[j].progressBar.setString("Продувка");
                                            progressBars[j].progressBar.setIndeterminate(true);
                                            progressBars[j].setForeground(Color.BLACK);
                                        }
                                    }
                                    retValue = true;
                                    // The do-while(true) is used as a breakable block. Each
                                    // failure breaks out with retValue false, and success breaks
                                    // at the end with retValue true.
                                    do {
                                        if (errors.length() == 0 && !rig.sendLockValve(true)) {
                                            errors.append("Не удалось включить клапан подпора!");
                                            retValue = false;
                                            break;
                                        }

                                        if (errors.length() == 0 && !rig.sendVenturiValve(false)) {
                                            errors.append("Не удалось выключить клапан разрежения!");
                                            retValue = false;
                                            break;
                                        }

                                        if (errors.length() == 0 && !rig.setInjectorPosition(i + 1)) {
                                            errors.append("Не удалость указать позицию форсунки!");
                                            retValue = false;
                                            break;
                                        }

                                        // This pre-blow uses fixed variable parameters and a
                                        // frequency of 600 instead of the row's values.
                                        if (errors.length() == 0 &&
                                                !rig.sendVarParams(errors, 0d, 300, 2500, 50, 2) &&
                                                !stopped && errors.length() == 0) {
                                            errors.append("Не удалось установить переменные параметры форсунки!");
                                            retValue = false;
                                            break;
                                        }

                                        if (errors.length() == 0 && !rig.setFrequency2(600)) {
                                            errors.append("Не удалось установить частоту врысков!");
                                            retValue = false;
                                            break;
                                        }

                                        // Power 125 for the pre-blow. The generic message is added
                                        // only if setPowerRegister recorded no error itself and
                                        // the run was not stopped.
                                        if (!rig.setPowerRegister(errors, 125) && !stopped && errors.length() == 0) {
                                            errors.append("Не удалось установить напряжение форсунки!");
                                            retValue = false;
                                            break;
                                        }

                                        if (errors.length() == 0 && !rig.startTest(errors)) {
                                            errors.append("Не удалость отправить комманду запуска теста!");
                                            retValue = false;
                                            break;
                                        }

                                        log.info("{}", "Начальный замер уровня жидкости!");

                                        if (stopped || errors.length() != 0) {
                                            retValue = false;
                                            break;
                                        }

                                        if (!rig.checkLiquidLevel()) {
                                            errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                                            retValue = false;
                                            break;
                                        }

                                        startLevel = rig.liquidLevel;

                                        // Drains first when the tank is nearly full. Example: a
                                        // start level of 960 drains; 700 does not, unless fast
                                        // mode is on, since fast mode drains from 500.
                                        if (startLevel >= 950 || (fastMode > 0 && startLevel >=500)) {
                                            log.info("{}", "Необходимо выполнить подготовку!");
                                            waitIdle();
                                            progressBars[i].progressBar.setString("Подготовка");
                                            progressBars[i].progressBar.setValue(0);
                                            progressBars[i].progressBar.setIndeterminate(true);
                                            if (!rig.drainLiquid()) {
                                                errors.append("Произошла ошибка во время подготовки!");
                                                retValue = false;
                                                break;
                                            }

                                            // The runoff wait after draining keeps polling the rig
                                            // so status stays fresh; the baseline is then measured
                                            // again.
                                            long pauseAfterDraining = System.currentTimeMillis() + runoffWaitMs;
                                            do {
                                                log.trace("Pause After Draining {}  - Слив ", pauseAfterDraining - System.currentTimeMillis());
                                                pollDevice();
                                                pause(50);
                                            } while (pauseAfterDraining > System.currentTimeMillis() &&
                                                    !stopped && errors.length() == 0
                                            );

                                            pollDevice();
                                            log.info("{}", "Повторный замер уровня жидкости!");
                                            if (!rig.checkLiquidLevel()) {
                                                errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                                                retValue = false;
                                                break;
                                            }

                                            startLevel = rig.liquidLevel;
                                        }

                                        pause(50);
                                        // Polls while the rig reports cycleCount 35. Progress is
                                        // counted as 2000 minus restCycles; while that is 0 the
                                        // baseline is refreshed. Once the level has risen 50 or
                                        // more above the baseline, injection is stopped. Example:
                                        // baseline 400 and current level 452 give a rise of 52, so
                                        // stopInjection is sent.
                                        while (!stopped && errors.length() == 0 && rig.cycleCount == 35) {
                                            log.info("Ожидание завершения продувки ...");

                                            pollDevice();
                                            // continue re-evaluates the loop condition, which then
                                            // ends the loop because of the stop flag or the error.
                                            if (stopped || errors.length() > 0) {
                                                continue;
                                            }

                                            log.info("проверка состояния выполнения теста ...");
                                            pause(50);
                                            if (!rig.checkLiquidLevel()) {
                                                log.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                                                continue;
                                            }

                                            int cycles = 2000 - rig.restCycles;

                                            if (cycles == 0) {
                                                log.info("{} [{}] LiquidLevel: old = {}, new = {}",
                                                        i, "Продувка ", startLevel, rig.liquidLevel
                                                );
                                                startLevel = rig.liquidLevel;
                                            }
                                            double levelDiff = rig.liquidLevel - startLevel;

                                            log.info("0 Уровень жидкости: начальный {}, текущий {}, разница {} ({})",
                                                    startLevel, rig.liquidLevel, levelDiff, levelDiff / 40
                                            );

                                            if (levelDiff >= 50) {
                                                rig.stopInjection();
                                            }
                                            pause(50);
                                        }

                                        // A non-zero attempts count from the rig is turned into an
                                        // error text built from buffer2.
                                        if (errors.length() == 0 && rig.attempts > 0) {
                                            errors.append("Ошибка: ");
                                            errors.append(NumberUtil.errorText(rig.buffer2));
                                        }

                                        for (SensorPanel p : progressBars) {
                                            if (p.isEnabled()) {
                                                p.progressBar.setIndeterminate(false);
                                            }
                                        }

                                        log.info("Продувку завершёно!");

                                        waitIdle();

                                        retValue = true;
                                        break;
                                    } while (true);
                                    // On success, clearing commandSent forces base parameters to
                                    // be resent before measuring, since the pre-blow changed
                                    // power, frequency and variable parameters. A failure leaves
                                    // the channel loop.
                                    if (retValue) {
                                        blowDone = false;
                                        commandSent = false;
                                    } else {
                                        break;
                                    }
                                }

                                if (errors.length() != 0)
                                    break;

                                // Standard blow: pressure 300 for piezo and 800 otherwise, venturi
                                // valve off, power and lock valve set by injector kind, then
                                // frequency 1000 and the blow request.
                                if (injector.getPiezo() == 1) {
                                    rig.sendPressure(300);
                                } else {
                                    rig.sendPressure(800);
                                }
                                pause(50);
                                if (errors.length() == 0 && !rig.sendVenturiValve(false)) {
                                    errors.append("Не удалось выключить клапан разрежения!");
                                    break;
                                }
                                pause(50);

                                if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                                    if (!rig.setPowerRegister(errors, 125) && !stopped && errors.length() == 0) {
                                        errors.append("Не удалось установить напряжение форсунки!");
                                        break;
                                    }
                                    if (errors.length() == 0 && !rig.sendLockValve(true)) {
                                        errors.append("Не удалось включить клапан подпора!");
                                        break;
                                    }
                                } else {
                                    if (errors.length() == 0 && !rig.sendLockValve(false)) {
                                        errors.append("Не удалось отключить клапан подпора!");
                                        break;
                                    }
                                }

                                if (errors.length() == 0 && !rig.setFrequency2(1000)) {
                                    errors.append("Не удалось установить частоту врысков!");
                                    break;
                                }
                                if (errors.length() == 0 && !rig.requestBlowing()) {
                                    errors.append("Не удалось запустить продувку!");
                                    break;
                                }
                                // Cleared so base parameters are sent again after the blow.
                                commandSent = false;

                                retValue = startBlowing();
                                if (!retValue) {
                                    break;
                                }
                                // Later rows and channels skip blowing from here on.
                                blowDone = true;
                                if (!stopped && errors.length() != 0) {
                                    break;
                                }

                                for (int j = 0; j < channelSelected.length; j++) {
                                    if (channelSelected[j]) {
                                        progressBars[j].setRightRange(0, 0);
                                        progressBars[j].setRightValue(0);
                                        progressBars[j].setLeftValue(0);
                                        progressBars[j].progressBar.setValue(0);
                                        progressBars[j].progressBar.setString(data.get(w).getName());
                                        progressBars[j].setForeground(Color.BLACK);
                                    }
                                }
                            }

                            // Row parameters are sent again because the blow used its own pressure
                            // and frequency.
                            if (!sendTestParams(errors, data.get(w))) {
                                break;
                            }

                            // Warm-up before the row, once per run. LT rows never trigger it, and
                            // LL or VE rows skip it when their warming runs inside
                            // injectAndMeasure instead. Example: with llWarming true, row LL1
                            // skips it here, while row VE2 with veWarming false warms here.
                            if (injector.isWarming() && (!warmDone) && !data.get(w).getName().contains("LT") &&
                                    (!llWarming || !data.get(w).getName().contains("LL")) &&
                                    (!veWarming || !data.get(w).getName().contains("VE"))) {
                                // Same valve, power and frequency sequence as blowing, but at
                                // pressure 1350 and ending with a warming request.
                                rig.sendPressure(1350);
                                pause(50);
                                if (errors.length() == 0 && !rig.sendVenturiValve(false)) {
                                    errors.append("Не удалось выключить клапан разрежения!");
                                    break;
                                }

                                pause(50);

                                if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                                    if (!rig.setPowerRegister(errors, 125)) {
                                        if (!stopped && errors.length() == 0) {
                                            errors.append("Не удалось установить напряжение форсунки!");
                                        }
                                        break;
                                    }
                                    if (errors.length() == 0 && !rig.sendLockValve(true)) {
                                        errors.append("Не удалось включить клапан подпора!");
                                        break;
                                    }
                                } else {
                                    if (errors.length() == 0 && !rig.sendLockValve(false)) {
                                        errors.append("Не удалось отключить клапан подпора!");
                                        break;
                                    }
                                }

                                if (errors.length() == 0 && !rig.setFrequency2(1000)) {
                                    errors.append("Не удалось установить частоту врысков!");
                                    break;
                                }

                                if (errors.length() == 0 && !rig.requestWarming()) {
                                    errors.append("Не удалось запустить прогрев!");
                                    break;
                                }

                                commandSent = false;

                                retValue = startWarming();
                                if (!retValue) {
                                    break;
                                }

                                // Later rows and the final phase skip warming once this is set.
                                warmDone = true;

                                for (int j = 0; j < channelSelected.length; j++) {
                                    if (channelSelected[j]) {
                                        progressBars[j].setRightRange(0, 0);
                                        progressBars[j].setRightValue(0);
                                        progressBars[j].setLeftValue(0);
                                        progressBars[j].progressBar.setValue(0);
                                        progressBars[j].progressBar.setString(data.get(w).getName());
                                        progressBars[j].setForeground(Color.BLACK);
                                    }
                                }
                            }

                            // Marks this channel as busy while the measurement runs.
                            progressBars[i].setForeground(Color.BLACK);
                            progressBars[i].progressBar.setIndeterminate(true);
                            progressBars[i].progressBar.setValue(100);
                            progressBars[i].progressBar.setString(data.get(w).getName());

                            // Resends base parameters when blowing or warming cleared commandSent.
                            // commandSent stays false here, so the next channel sends them once
                            // more.
                            if (!commandSent) {
                                if (!rig.sendBaseParams(errors, injector.getInjectorType(), injector.getPiezo(),
                                        injector.getOpenTypeID(),
                                        injector.getPiezo() == 1 && injector.getISAPower(i + 1) != null ? injector.getISAPower(i + 1) : defaultPower,
                                        channelMask(), injector.getPressureControl(), 1000
                                )) {
                                    if (!stopped && errors.length() == 0) {
                                        errors.append("Не удалось отправить команду общих установок теста.");
                                    }
                                    break;
                                }
                                pause(100);
                            }

                            // Channel positions on the rig are one-based.
                            if (!rig.setInjectorPosition(i + 1)) {
                                errors.append("Не удалость указать позицию форсунки!");
                                break;
                            }

                            /* ISA DETECT procedure */
                            if ((data.get(w).getName().contains("ISA"))) {
                                // ISA detection needs a piezo injector; otherwise the run ends
                                // with an error.
                                if (injector.getPiezo() != 1) {
                                    errors.append("ISA Detection, доступен только для PIEZO-форсунок!");
                                    break;
                                }
                                if (isaValues.length > 0) {
                                    // Clears the gauges on this and later channels. It also clears
                                    // the results of non-ISA rows on every selected channel, since
                                    // normal rows take their power from the ISA value chosen here.
                                    for (int j = 0; j < channelSelected.length; j++) {
                                        if (channelSelected[j] && j >= i) {
                                            progressBars[j].setRightRange(0, 0);
                                            progressBars[j].setRightValue(0);
                                            progressBars[j].setLeftValue(0);
                                            progressBars[j].progressBar.setValue(0);
                                            progressBars[j].progressBar.setString(data.get(w).getName());
                                            progressBars[j].setForeground(Color.BLACK);
                                        }
                                        for (TestPlan tp : data) {
                                            if (!tp.getName().contains("ISA") && channelSelected[j]) {
                                                tp.setResult(j + 1, null);
                                            }
                                        }
                                    }

                                    // Before the first step, the row is sent with filling 99.9 and
                                    // one fifth of that as variation. filling and maxFilling start
                                    // at 5.0 as the reference for the first comparison.
                                    int step = 0;
                                    double filling = 5.0;
                                    double maxFilling = 5.0;
                                    final double mapFill = 99.9;

                                    List<List<Number>> isaCycles = new ArrayList<>();
                                    data.get(w).setFilling(mapFill);
                                    data.get(w).setVariation(NumberUtil.round(mapFill / 5.0, 1));
                                    log.info("Передача переменных для ISA Detection.");
                                    if (sendTestParams(errors, data.get(w))) {
                                        // Each voltage in isaValues is applied and measured in
                                        // turn. Every pass is stored in isaCycles as step, voltage
                                        // and result.
                                        for (int v : isaValues) {
                                            step++;

                                            if (!rig.setInjectorPosition(i + 1)) {
                                                errors.append("Не удалость указать позицию форсунки!");
                                                break;
                                            }
                                            rig.setPowerRegister(errors, v);
                                            log.warn("{} проход ISA Detection, форсунка №{}. напряжение {}V", step, i + 1, v);
                                            data.get(w).setWorking(true);
                                            tableModel.fireTableRowsUpdated(w, w);
                                            if (!injectAndMeasure(w, i))
                                                break;
                                            data.get(w).setWorking(false);
                                            tableModel.fireTableDataChanged();
                                            List<Number> isaPowerTest = new ArrayList<>();
                                            isaPowerTest.add(step);
                                            isaPowerTest.add(v);
                                            isaPowerTest.add(data.get(w).getResult(i + 1));
                                            isaCycles.add(isaPowerTest);
                                            log.warn("{} проход ISA Detection, форсунка №{}. напряжение {}V", step, i + 1, v);
                                            // A step passes while its result is null, above 85 %
                                            // of the last passing result, or above 75 % of the
                                            // best one. Example: results 20, 22, 15 pass at 20
                                            // (above 4.25) and 22 (above 17). They fail at 15,
                                            // which is below both 18.7 and 16.5, so the second
                                            // voltage and its result 22 are taken.
                                            if (data.get(w).getResult(i + 1) == null ||
                                                    data.get(w).getResult(i + 1) > filling / 100.0 * 85
                                                    || data.get(w).getResult(i + 1) > maxFilling / 100.0 * 75) {
                                                maxFilling = Math.max(maxFilling, data.get(w).getResult(i + 1) == null ? 0 :
                                                        data.get(w).getResult(i + 1));
                                                // A null result resets the reference filling to 0,
                                                // so any later positive result passes.
                                                filling = data.get(w).getResult(i + 1) == null ? 0 :
                                                        data.get(w).getResult(i + 1);
                                                data.get(w).setFilling(filling);
                                                data.get(w).setVariation(NumberUtil.round(filling / 5.0, 1));
                                                // If every voltage passes, the last one becomes the
                                                // channel's ISA power.
                                                if (step == isaValues.length) {
                                                    injector.setISAPower(i + 1, v);
                                                }
                                                tableModel.fireTableRowsUpdated(w, w);
                                                rig.setPowerRegister(errors, v);
                                                log.trace("isaPowerTest {}", isaCycles);
                                            } else {
                                                int isaPower;
                                                // Failing on the first step means no voltage
                                                // qualified: an error is recorded and the channel's
                                                // ISA power is cleared. Otherwise the voltage one
                                                // step before the failing one is stored, together
                                                // with its measured result.
                                                if (step <= 1) {
                                                    errors.append("Тест \"ISA Detection\" не прошел!");
                                                    isaPower = isaValues[0];
                                                    injector.setISAPower(i + 1, null);
                                                } else {
                                                    isaPower = isaValues[step - 2];
                                                    injector.setISAPower(i + 1, isaPower);
                                                    data.get(w).setResult(i + 1, (Double) isaCycles.get(step - 2).get(2));
                                                }
                                                log.warn("ISA DETECTED {}V step {}", isaPower, step);
                                                break;
                                            }
                                        }
                                        // Only a real error ends the channel loop here; the
                                        // detection break above just leaves the voltage loop.
                                        if (!stopped && errors.length() > 0) {
                                            break;
                                        }
                                    } else break;
                                }
                            } else {
                                // Normal rows resend their parameters and position before the
                                // power is chosen.
                                log.info("Передача переменных для тест-плана");

                                if (!sendTestParams(errors, data.get(w))) {
                                    break;
                                }

                                if (!rig.setInjectorPosition(i + 1)) {
                                    errors.append("Не удалость указать позицию форсунки!");
                                    break;
                                }
                                // Power is defaultPower, or for a piezo injector the channel's ISA
                                // power when present. Rows at 1600 or more take
                                // NumberUtil.adjustedPower when it is higher. Type 1 piezo ST rows
                                // use 110, overriding all of this.
                                int power = defaultPower;
                                if (injector.getPiezo() == 1) {
                                    if (injector.getISAPower(i + 1) != null) {
                                        power = injector.getISAPower(i + 1);
                                    }
                                    String powerLabel = NumberUtil.powerLabel(injector, String.valueOf(power));
                                    if (!powerLabel.isEmpty() && !powerLabel.equals("-")) {
                                        display.setText(String.format("%s (%s)", power, powerLabel));
                                    }
                                    if (data.get(w).getPressure() >= 1600
                                            && NumberUtil.adjustedPower(injector, power) > power) {
                                        power = NumberUtil.adjustedPower(injector, power);
                                    }
                                }
                                if (injector.getInjectorType() == 1 && injector.getPiezo() == 1 && data.get(w).getName().contains("ST"))
                                    power = 110;

                                if (!rig.setPowerRegister(errors, power)) {
                                    if (!stopped && errors.length() == 0) {
                                        errors.append("Не удалось установить напряжение форсунки!");
                                    }
                                    break;
                                }


                                // The working flag marks the row as busy in the table during the
                                // measurement. On failure it stays set until the finally block
                                // clears all rows.
                                data.get(w).setWorking(true);
                                tableModel.fireTableRowsUpdated(w, w);
                                if (!injectAndMeasure(w, i)) {

                                    break;
                                }
                                data.get(w).setWorking(false);
                                tableModel.fireTableDataChanged();
                            }

                            // Ends the busy animation and fills the bar on an enabled panel.
                            if (progressBars[i].isEnabled()) {
                                progressBars[i].progressBar.setIndeterminate(false);
                                progressBars[i].progressBar.setValue(100);
                            }

                            // возобновляем продувку теста кода тест плана ST
                            if (injector.getInjectorType() == 1 && injector.getPiezo() == 1 && data.get(w).getName().contains("ST")) {
                                // Clearing both flags makes the blow step and the base parameters
                                // repeat before the next channel or row.
                                blowDone = false;
                                commandSent = false;
                            }
                        }
                    }

            }

            /* Последняя продувка */
            if (!stopped && errors.length() == 0) {
                // Closing phase: if a blow or warm-up has not happened yet, base parameters go out
                // with the injector's current power, followed by fixed variable parameters.
                if ((injector.isBlowing() && (!blowDone)) || (injector.isWarming() && (!warmDone))) {
                    if (!commandSent) {
                        if (!rig.sendBaseParams(errors, injector.getInjectorType(), injector.getPiezo(),
                                injector.getOpenTypeID(), injector.getPower(), channelMask(),
                                injector.getPressureControl(), 1000
                        )) {
                            if (!stopped && errors.length() == 0) {
                                errors.append("Не удалось отправить команду общих установок теста.");
                            }
                        }
                        pause(100);
                    }

                    if (!stopped && errors.length() == 0) {
                        rig.sendVarParams(errors, 1.0, 250, 0, 50, 1);
                    }
                }

                // Final blow, at pressure 350 for piezo rather than the 300 used between rows.
                if (injector.isBlowing() && (!blowDone)) {

                    if (injector.getPiezo() == 1) {
                        rig.sendPressure(350);
                    } else {
                        rig.sendPressure(800);
                    }
                    pause(50);
                    if (errors.length() == 0 && !rig.sendVenturiValve(false)) {
                        errors.append("Не удалось выключить клапан разрежения!");
                    }
                    pause(50);

                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                        if (!rig.setPowerRegister(errors, 125) && !stopped && errors.length() == 0) {
                            errors.append("Не удалось установить напряжение форсунки!");
                        }
                        if (errors.length() == 0 && !rig.sendLockValve(true)) {
                            errors.append("Не удалось включить клапан подпора!");
                        }
                    } else {
                        if (errors.length() == 0 && !rig.sendLockValve(false)) {
                            errors.append("Не удалось отключить клапан подпора!");
                        }
                    }

                    if (!stopped && errors.length() == 0) {
                        pause(50);
                        if (errors.length() == 0 && !rig.setFrequency2(1000)) {
                            errors.append("Не удалось установить частоту врысков!");
                        }
                        if (!rig.requestBlowing()) {
                            errors.append("Не удалось запустить продувку!");
                        } else {
                            retValue = startBlowing();
                            // blowDone records whether the final blow finished in time.
                            blowDone = retValue;
                        }
                    }
                }
            }
            // The final warm-up runs only if no warm-up happened during the rows.
            if (!stopped && errors.length() == 0 && (injector.isWarming()) && (!warmDone)) {
                rig.sendPressure(1350);
                pause(50);
                if (errors.length() == 0 && !rig.sendVenturiValve(false)) {
                    errors.append("Не удалось выключить клапан разрежения!");
                    // Returning here still runs the finally block, so the rig is idled as on any
                    // other exit.
                    return false;
                } else {
                    pause(50);
                    if (errors.length() == 0 && injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                        if (!rig.setPowerRegister(errors, 125) && !stopped && errors.length() == 0) {
                            errors.append("Не удалось установить напряжение форсунки!");
                        }
                        if (errors.length() == 0 && !rig.sendLockValve(true)) {
                            errors.append("Не удалось включить клапан подпора!");
                        }
                    } else {
                        if (errors.length() == 0 && !rig.sendLockValve(false)) {
                            errors.append("Не удалось отключить клапан подпора!");
                        }
                    }
                    if (!stopped && errors.length() == 0) {
                        waitIdle();
                        pause(50);
                        if (errors.length() == 0 && !rig.setFrequency2(1000)) {
                            errors.append("Не удалось установить частоту врысков!");
                        }
                        if (!rig.requestWarming()) {
                            errors.append("Не удалось запустить прогрев!");
                        } else {
                            retValue = startWarming();
                            if (!retValue) {
                                warmDone = false;
                            } else {
                                warmDone = true;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.error("", e);
            errors.append("Непредвиденная ошибка интерфейса!");
        } finally {
            // Cleanup runs on every exit once the try has started. Rows lose the working flag, a
            // running test is stopped, and default power is restored. Pressure, control mode,
            // valves, frequency and engine are then reset and the end event is recorded.
            for (TestPlan tp : data) tp.setWorking(false);
            tableModel.fireTableDataChanged();
            // Stops the test only if the rig still reports cycleCount 35.
            if (rig.cycleCount == 35)
                rig.stopTest();
            // A throwaway builder keeps a cleanup failure out of errors, so a clean run is still
            // reported as successful.
            rig.setPowerRegister(new StringBuilder(), defaultPower);
            display.setText("");
            display.setValue(0.0);
            // These pauses sleep only when errors is empty and the run was not stopped.
            pause(20);
            rig.sendPressure(100);
            pause(20);
            rig.setPressureControlMode(3);
            pause(20);
            rig.sendVenturiValve(false);
            pause(20);
            rig.sendLockValve(false);
            pause(20);
            rig.setFrequency(1000);
            pause(20);
            rig.requestEngineStop();
            rig.setSuspended(false);
            ConfigStore.recordEvent(1, testTitle, 0, injector.getID(), injector.isExt() ? 1 : 0,
                    injector.getName(), channels, tests);
        }
        return null;
    }

    /**
     * Runs on the Swing event thread after doInBackground. It logs the elapsed time, stops the
     * busy animations, polls the rig once more and lifts suspension. It then shows the errors, or
     * saves the results and shows a success message.
     */
    @Override
    protected void done() {
        long difference = System.currentTimeMillis() - startTime;
        // Elapsed time as hh:mm:ss.mmm; for example, 3725042 ms gives 01:02:05.042.
        String elapsedTime = String.format("%02d:%02d:%02d.%03d",
                difference / 3600000L,
                difference / 60000L % 60,
                difference / 1000L % 60,
                difference % 1000);
        log.warn("DONE {}", elapsedTime);
        for (int i = 0; i < channelSelected.length; i++) {
            if (channelSelected[i]) {
                progressBars[i].progressBar.setIndeterminate(false);
            }
        }

        // pollDevice does nothing here when errors has text or the run was stopped.
        pollDevice();
        rig.setSuspended(false);
        if (errors.length() > 0) {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>",
                    errors.toString()),
                    "Тестирование форсунок!", JOptionPane.ERROR_MESSAGE);
        } else {
            // Results are written only when a testData folder exists in the working directory.
            // They go to testData/out/year/month/day/ under the file name hhmmss_name_serial.txt.
            // Each two-digit field is zero-padded, so month 3 becomes 03.
            if (Files.isDirectory(Paths.get("./testData"))) {
                try {
                    LocalDateTime now = LocalDateTime.now();
                    int year = now.getYear();
                    int month = now.getMonthOfYear();
                    int day = now.getDayOfMonth();
                    int hour = now.getHourOfDay();
                    int min = now.getMinuteOfHour();
                    int sec = now.getSecondOfMinute();
                    Path resultPath = Paths.get("./testData/out/" + year + "/" +
                            String.format("%2s", month).replaceAll(" ", "0") + "/" +
                            String.format("%2s", day).replaceAll(" ", "0") + "/" +
                            String.format("%2s", hour).replaceAll(" ", "0") +
                            String.format("%2s", min).replaceAll(" ", "0") +
                            String.format("%2s", sec).replaceAll(" ", "0") + "_" +
                            injector.getName() + "_" +
                            injector.getSerialNumb1() + ".txt"
                    );
                    Files.createDirectories(resultPath.getParent());
                    // createFile throws an IOException if the file already exists. That and any
                    // write failure are only logged, and the success dialog still appears.
                    Path testResults = Files.createFile(resultPath);
                    StringBuilder builder = new StringBuilder();
                    // Writes one tab-separated line per plan row, selected or not. The fields are
                    // name, pressure, duration, filling, variation, valve, idle cycles, work
                    // cycles, frequency and the channel 1 result. Null integer fields print as a
                    // space, and decimal commas from the default locale become dots.
                    for (TestPlan tp : data) {
                        builder.append(tp.getName());
                        builder.append("\t").append(String.valueOf(tp.getPressure()).replaceAll("null", " "));
                        builder.append("\t").append(String.valueOf(tp.getDuration()).replaceAll("null", " "));
                        builder.append("\t").append(String.format("%.1f", tp.getFilling()).replaceAll(",", ".").replaceAll("n", " "));
                        builder.append("\t").append(String.format("%.1f", tp.getVariation()).replaceAll(",", ".").replaceAll("n", " "));
                        builder.append("\t").append(String.valueOf(tp.getValve()).replaceAll("null", " "));
                        builder.append("\t").append(String.valueOf(tp.getCyclesIdle()).replaceAll("null", " "));
                        builder.append("\t").append(String.valueOf(tp.getCyclesWork()).replaceAll("null", " "));
                        builder.append("\t").append(String.valueOf(tp.getFrequency()).replaceAll("null", " "));
                        builder.append("\t").append(String.format("%.1f", tp.getResult1()).replaceAll(",", ".").replaceAll("n", " "));
                        builder.append("\n");
                    }
                    // Written as UTF-8; try-with-resources closes the writer.
                    try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                            new FileOutputStream(testResults.toFile()), StandardCharsets.UTF_8))) {
                        writer.write(builder.toString());
                    }
                } catch (IOException e) {
                    log.error("", e);
                }
            }
            JOptionPane.showMessageDialog(null,
                    String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено успешно, проверте результаты!"),
                    "Тестирование форсунок: " + elapsedTime,
                    JOptionPane.INFORMATION_MESSAGE
            );
        }
        // After a stop the button stays disabled.
        if (!stopped) {
            startButton.setEnabled(true);
        }
        super.done();
    }

    /**
     * Sleeps only while the run is still healthy. Once the run is stopped or an error exists it
     * returns at once, so error and cleanup paths run without delay. An interrupt just ends the
     * sleep early.
     */
    private void pause(int millis) {
        try {
            if (!stopped && errors.length() == 0) {
                Thread.sleep(millis);
            }
        } catch (InterruptedException e) {
        }
    }

    /**
     * Blocks while the rig reports paused, marking it suspended and checking again every 50 ms.
     * Suspension is lifted only in the finally block and in done().
     */
    private void waitIdle() {
        while (true) {
            if (rig.paused) {
                rig.setSuspended(true);
                pause(50);
                continue;
            }
            break;
        }
    }


    /**
     * Converts a row into the rig's variable parameters. For open type 1 and a TL row,
     * max(duration / 12, 40) is added: 300 becomes 340, 600 becomes 650. Otherwise, type 1 piezo
     * injectors lose 10. Idle cycles of 1250, 1000, 750 and 500 are sent as codes 254 down to 251;
     * any other count is sent as is.
     */
    private boolean sendTestParams(StringBuilder errors, TestPlan tp) {
        log.info("Передача переменных параметров теста:");
        log.info("Тест {}", tp);
        int duration = tp.getDuration();
        if (injector.getOpenTypeID() == 1 && tp.getName().contains("TL")) {
            duration += Math.max(duration / 12, 40);
        } else if(injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
            duration -= 10;
        }
        int control = tp.getCyclesIdle()==1250?254:tp.getCyclesIdle()==1000?253:
                tp.getCyclesIdle()==750?252:tp.getCyclesIdle()==500?251:tp.getCyclesIdle();
        // LT rows, matched without regard to case here, get duration 0 and mode 4; outlet rows get
        // mode 2 and all others mode 1. The 100 ms pause after the send is skipped after an error.
        boolean result = rig.sendVarParams(
                errors, tp.getFilling(), tp.getPressure(),
                tp.getName().toUpperCase().contains("LT")?0:duration , control,
                tp.getName().toUpperCase().contains("LT")?4:tp.isOutlet()?2:1
        );
        pause(100);
        return result;
    }

    /**
     * Waits up to 240 s while the rig reports blowing as 35, polling status meanwhile. Returns
     * true only when blowing ended in time with no stop or error. A timeout records an error, and
     * a non-zero rig attempts count is reported from buffer2.
     */
    private boolean startBlowing() {
        waitIdle();
        final long pauseAfterEndBlowingMax = System.currentTimeMillis() + 240000;
        boolean retValue = false;
        log.info("Запущено продувку ...");
        for (int i = 0; i < channelSelected.length; i++) {
            if (channelSelected[i]) {
                progressBars[i].setRightRange(0, 0);
                progressBars[i].setRightValue(0);
                progressBars[i].setLeftValue(0);
                progressBars[i].progressBar.setValue(0);
                progressBars[i].progressBar.setString("Продувка");
                progressBars[i].progressBar.setIndeterminate(true);
                progressBars[i].setForeground(Color.BLACK);
            }
        }
        while (!stopped && errors.length() == 0 && rig.blowing == 35 &&
                System.currentTimeMillis() < pauseAfterEndBlowingMax) {
            log.info("Ожидание завершения продувки ...");

            pollDevice();
            pause(50);
        }

        if (errors.length() == 0 && rig.attempts > 0) {
            errors.append("Ошибка: ");
            errors.append(NumberUtil.errorText(rig.buffer2));
        }

        // Success requires the status to have changed, so reaching the deadline with blowing still
        // at 35 counts as a timeout.
        if (!stopped && errors.length() == 0 && rig.blowing != 35) {
            for (SensorPanel p : progressBars) if (p.isEnabled()) {
                p.progressBar.setIndeterminate(false);
            }

            log.info("Продувку завершёно!");

            waitIdle();

            retValue = true;
        } else if (!stopped && errors.length() == 0) {
            log.error("Превышено время ожидания продувки!");
            errors.append("Превышено время ожидания продувки!");
        } else {
            retValue = false;
        }
        return retValue;
    }

    /**
     * Same wait as startBlowing, but on the rig's warming status and with its own messages.
     */
    private boolean startWarming() {
        waitIdle();
        final long pauseAfterEndWarmingMax = System.currentTimeMillis() + 240000;
        boolean retValue = false;
        log.info("Запущено прогрев ...");
        for (int i = 0; i < channelSelected.length; i++) {
            if (channelSelected[i]) {
                progressBars[i].setRightRange(0, 0);
                progressBars[i].setRightValue(0);
                progressBars[i].setLeftValue(0);
                progressBars[i].progressBar.setValue(0);
                progressBars[i].progressBar.setString("Прогрев");
                progressBars[i].progressBar.setIndeterminate(true);
                progressBars[i].setForeground(Color.BLACK);
            }
        }
        while (!stopped && errors.length() == 0 && rig.warming == 35 &&
                System.currentTimeMillis() < pauseAfterEndWarmingMax) {
            log.info("Ожидание завершения прогрева ...");
            pollDevice();
            pause(50);
        }

        if (errors.length() == 0 && rig.attempts > 0) {
            errors.append("Ошибка: ");
            errors.append(NumberUtil.errorText(rig.buffer2));
        }

        if (!stopped && errors.length() == 0 && rig.warming != 35) {
            for (SensorPanel p : progressBars) if (p.isEnabled()) {
                p.progressBar.setIndeterminate(false);
            }

            log.info("Прогрев завершён!");

            waitIdle();

            retValue = true;
        } else if (!stopped && errors.length() == 0) {
            log.error("Певышено время ожидания прогрева!");
            errors.append("Превышено время ожидания прогрева!");
        } else {
            retValue = false;
        }
        return retValue;
    }


    /**
     * Measures one row on channel i and stores the final result. It sets frequency and work
     * cycles, records a level baseline and drains first if the predicted level would reach 950. It
     * may warm up, sets the valves, starts the test and follows the level while cycleCount is 35.
     * If the final level exceeds 1000, it retries with a raised filling that gives fewer work
     * cycles.
     */
    private boolean injectAndMeasure(Integer w, Integer i) {
        int frequency = data.get(w).getFrequency();
        int prevError = 0;
        double prevCycleResult = 0.0d;
        ArrayList<LevelPoint> levelPoints = new ArrayList<>();

        waitIdle();
        pause(50);
        // Local copies of the row targets. rightFilling can be raised for a retry while the row
        // keeps its own filling.
        double rightFilling = data.get(w).getFilling();
        double rightVariation = data.get(w).getVariation();

        if (errors.length() == 0 && !rig.setFrequency2(frequency)) {
            errors.append("Не удалось установить частоту врысков!");
            return false;
        }

        // Outlet rows use the right gauge and other rows the left, with filling and variation as
        // the range.
        if (data.get(w).isOutlet()) {
            progressBars[i].setRightRange(rightFilling, rightVariation);
        } else {
            progressBars[i].setLeftRange(rightFilling, rightVariation);
        }
        progressBars[i].progressBar.setValue(100);
        progressBars[i].progressBar.setIndeterminate(true);

        // Stays true while another measurement pass is needed. It is set false after a final
        // result and left true by the retry branch.
        boolean fixPausedInjection = true;

        while (fixPausedInjection && !stopped && errors.length() == 0) {

            // delay is passed to setWorkCycles and later used as the total from which restCycles
            // is subtracted to get the cycles done. Type 1 piezo ST rows use 10.
            int delay = CommandSender2.computeDelay(rightFilling);
            if (this.injector.getInjectorType() == 1 && this.injector.getPiezo() == 1 && data.get(w).getName().contains("ST"))
                delay = 10;
            // set cycles count.
            if (errors.length() != 0 || rig.setWorkCycles(delay)) {

                // This branch is also entered, without calling setWorkCycles, when an error
                // already exists; the next check then returns false with the result cleared.
                log.info("{}", "Начальный замер уровня жидкости!");

                if (stopped || errors.length() != 0) {
                    data.get(w).setResult(i + 1, null);
                    return false;
                }

                if (!rig.checkLiquidLevel()) {
                    errors.append("Произошла ошибка вовремя замера уровня жидкости!");
                    data.get(w).setResult(i + 1, null);
                    return false;
                }
                startLevel = rig.liquidLevel;

                // Predicted end level = start + (filling + variation) / 1000 times delay times 40.
                // Example: start 600, filling 30, variation 3. With delay 200 this adds 264,
                // giving 864, so no drain. With delay 300 it adds 396, giving 996, which drains.
                // Fast mode also drains from a start of 500.
                if (startLevel + (rightFilling + rightVariation) / 1000. * delay * 40 >= 950 || (fastMode > 0 && startLevel >= 500)) {
                    log.info("{}", "Необходимо выполнить подготовку!");
                    waitIdle();
                    progressBars[i].progressBar.setString("Подготовка");
                    progressBars[i].progressBar.setValue(0);
                    progressBars[i].progressBar.setIndeterminate(true);
                    if (!rig.drainLiquid()) {
                        errors.append("Произошла ошибка во время подготовки!");
                        data.get(w).setResult(i + 1, null);
                        return false;
                    }
                    // LL0 and VE0 get extra idle cycles instead of the runoff pause
                    if (!(data.get(w).getName().equalsIgnoreCase("LL0") || data.get(w).getName().equalsIgnoreCase("VE0"))) {
                        long pauseAfterDraining = System.currentTimeMillis() + runoffWaitMs;
                        if (data.get(w).getName().contains("ISA")) {
                            pauseAfterDraining = 0;
                        }
                        do {
                            log.trace("Pause After Draining {}  - Слив ", pauseAfterDraining - System.currentTimeMillis());
                            pollDevice();
                            pause(50);
                        } while (pauseAfterDraining > System.currentTimeMillis() &&
                                !stopped && errors.length() == 0
                        );
                    } else {
                        // Idle cycles plus the injections the runoff time would take at this
                        // frequency, rounded up to 500, 750 or 1000 above 251. Example: idle 100,
                        // frequency 1200 and runoff 5000 ms give 100 + 20 times 5 = 200, kept as
                        // is. Idle 500 gives 600, rounded to 750 and sent as code 252.
                        int preCount = (int) ( data.get(w).getCyclesIdle() + frequency/60.* runoffWaitMs /1000.);
                        if (preCount > 251 && 500 >= preCount) {
                            preCount = 500;
                        } else if (preCount > 500 && 750 >= preCount) {
                            preCount = 750;
                        } else if (preCount > 750) {
                            preCount = 1000;
                        }
                        int control = preCount==1250?254:preCount==1000?253:
                                preCount==750?252:preCount==500?251:preCount;
                        if (errors.length() == 0 && !rig.sendShutterPulses(control)) {
                            errors.append("Не удалось установить количество холостых циклов!");
                            // break leaves the measurement loop; the method then returns false
                            // because an error was recorded.
                            break;
                        }
                    }

                    pollDevice();
                    log.info("{}", "Повторный замер уровня жидкости!");
                    if (!rig.checkLiquidLevel()) {
                        errors.append("Произошла ошибка вовремя повторного замера уровня жидкости!");
                        data.get(w).setResult(i + 1, null);
                        return false;
                    }

                    startLevel = rig.liquidLevel;
                }

                pause(50);

                // Warm-up inside the measurement for LL or VE rows when enabled, done after
                // draining. Afterwards the row parameters, base parameters and row frequency are
                // restored before injecting.
                if (!stopped && errors.length() == 0 && injector.isWarming() && ((llWarming && data.get(w).getName().contains("LL")) ||
                        (veWarming && data.get(w).getName().contains("VE")))) {
                    rig.sendPressure(1350);
                    pause(50);
                    if (errors.length() == 0 && !rig.sendVenturiValve(false)) {
                        errors.append("Не удалось выключить клапан разрежения!");
                        break;
                    }
                    pause(50);
                    if (injector.getInjectorType() == 1 && injector.getPiezo() == 1) {
                        if (!rig.setPowerRegister(errors, 125)) {
                            if (!stopped && errors.length() == 0) {
                                errors.append("Не удалось установить напряжение форсунки!");
                            }
                            break;
                        }
                        if (errors.length() == 0 && !rig.sendLockValve(true)) {
                            errors.append("Не удалось включить клапан подпора!");
                            break;
                        }
                    } else {
                        if (errors.length() == 0 && !rig.sendLockValve(false)) {
                            errors.append("Не удалось отключить клапан подпора!");
                            break;
                        }
                    }
                    if (errors.length() == 0 && !rig.setFrequency2(1000)) {
                        errors.append("Не удалось установить частоту врысков!");
                        break;
                    }
                    if (errors.length() == 0 && !rig.requestWarming()) {
                        errors.append("Не удалось запустить прогрев!");
                        break;
                    } else {
                        commandSent = false;
                        boolean retValue = startWarming();
                        if (!retValue) {
                            break;
                        }
                        warmDone = true;
                        for (int j = 0; j < channelSelected.length; j++) {
                            if (channelSelected[j]) {
                                progressBars[j].setRightRange(0, 0);
                                progressBars[j].setRightValue(0);
                                progressBars[j].setLeftValue(0);
                                progressBars[j].progressBar.setValue(0);
                                progressBars[j].progressBar.setString(data.get(w).getName());
                                progressBars[j].setForeground(Color.BLACK);
                            }
                        }
                        if (!sendTestParams(errors, data.get(w))) {
                            break;
                        }
                        if (!commandSent) {
                            if (!rig.sendBaseParams(errors, injector.getInjectorType(), injector.getPiezo(),
                                    injector.getOpenTypeID(),
                                    injector.getPiezo() == 1 && injector.getISAPower(i + 1) != null ? injector.getISAPower(i + 1) : defaultPower,
                                    channelMask(), injector.getPressureControl(), 1000
                            )) {
                                if (!stopped && errors.length() == 0) {
                                    errors.append("Не удалось отправить команду общих установок теста.");
                                }
                                break;
                            }
                            pause(100);
                        }
                        if (errors.length() == 0 && !rig.setFrequency2(frequency)) {
                            errors.append("Не удалось установить частоту врысков!");
                            return false;
                        }
                    }
                }
                // In pressure control mode 2 the test waits up to 50 polls for the real pressure
                // to be strictly within 50 of the target, for example 951 to 1049 for 1000. If it
                // never settles, the test starts anyway.
                if (!stopped && errors.length() == 0 && injector.getPressureControl() == 2) {
                    int attempt = 0;
                    pollDevice();
                    while (attempt < 50 &&
                            !stopped &&
                            errors.length() == 0 &&
                            !(data.get(w).getPressure() - 50 < rig.realPressure && rig.realPressure < data.get(w).getPressure() + 50)) {
                        log.info(" ожидание стабилизации давления № {}", attempt);
                        attempt++;
                        pollDevice();
                        pause(50);
                    }
                }

                // The lock valve follows the row's valve setting: 2 means on, anything else off.
                if (data.get(w).getValve() == 2) {
                    if (errors.length() == 0 && !rig.sendLockValve(true)) {
                        errors.append("Не удалось включить клапан подпора!");
                        return false;
                    }
                } else {
                    if (errors.length() == 0 && !rig.sendLockValve(false)) {
                        errors.append("Не удалось отключить клапан подпора!");
                        return false;
                    }
                }

                // Non-piezo inlet rows with valve 1 open the venturi valve, and on a four-channel
                // rig also the lock valve. All other rows close the venturi valve.
                if (injector.getPiezo() == 0 && data.get(w).getValve() == 1 && !data.get(w).isOutlet()) {
                    if (errors.length() == 0 && !rig.sendVenturiValve(true)) {
                        errors.append("Не удалось вклюить клапан разрежения!");
                        return false;
                    }
                    if (channelCount == 4 && errors.length() == 0 && !rig.sendLockValve(true)) {
                        errors.append("Не удалось включить клапан подпора!");
                        return false;
                    }
                } else {
                    if (errors.length() == 0 && !rig.sendVenturiValve(false)) {
                        errors.append("Не удалось выключить клапан разрежения!");
                        return false;
                    }
                }

                if (!stopped && errors.length() == 0) {
                    if (!rig.startTest(errors)) {
                        errors.append("Не удалость отправить комманду запуска теста!");
                        data.get(w).setResult(i + 1, null);
                        return false;
                    } else {
                        log.info("Запуск теста {}, напряжение {}", data.get(w).getName(),
                                injector.getPiezo() == 1 && injector.getISAPower(i + 1) != null ? injector.getISAPower(i + 1) : defaultPower);
                    }
                    progressBars[i].progressBar.setString(data.get(w).getName());
                    progressBars[i].progressBar.setIndeterminate(false);
                    progressBars[i].progressBar.setValue(100);
                    progressBars[i].progressBar.setIndeterminate(true);

                    // Follows the running test while the rig reports cycleCount 35. It reads the
                    // level roughly once a second and updates the interim result and gauge.
                    while (rig.cycleCount == 35 && errors.length() == 0) {

                        waitIdle();

                        pollDevice();
                        if (stopped || errors.length() != 0) {
                            break;
                        }

                        log.info("проверка состояния выполнения теста ...");
                        pause(50);

                        if (!rig.checkLiquidLevel()) {
                            log.error("{}", "Произошла ошибка вовремя замера уровня жидкости!");
                        } else {
                            // Cycles done so far. While it is 0, the baseline is replaced by the
                            // current level, so the cycle count and the level rise start together.
                            int cycles = delay - rig.restCycles;

                            if (cycles == 0) {

                                log.info("{} [{}] LiquidLevel: old = {}, new = {}",
                                        i, data.get(w).getName(), startLevel, rig.liquidLevel
                                );
                                startLevel = rig.liquidLevel;
                            }
                            double levelDiff = rig.liquidLevel - startLevel;

                            levelPoints.add(new LevelPoint(cycles, (int) levelDiff));

                            // Result = level rise per cycle / 0.04. Example: a rise of 120 over
                            // 100 cycles gives q 1.2 and result 30.0. An outlet row timed by
                            // frequency 500 then becomes 15.0.
                            double q = levelDiff / cycles;

                            log.info("0 Уровень жидкости: начальный {}, текущий {}, разница {} ({})",
                                    startLevel, rig.liquidLevel, levelDiff, levelDiff / 40
                            );

                            double result = q / 0.04;

                            if (data.get(w).isOutlet() && checkOutletByTime) {
                                result = result * frequency / 1000.;
                            }
                            result = NumberUtil.round(result, 1);
                            // Interim results are published only after a rise of at least 2 and
                            // more than 77 cycles. The gauge shows the result scaled by the share
                            // of cycles done: 30.0 after 100 of 400 cycles shows 7.5.
                            if (levelDiff >= 2 && cycles > 77) {
                                data.get(w).setResult(i + 1, result);
                                tableModel.fireTableRowsUpdated(w, w);

                                if (data.get(w).isOutlet()) {
                                    progressBars[i].setRightValue(NumberUtil.round(q / 0.04 / delay * cycles, 1));
                                } else {
                                    progressBars[i].setLeftValue(NumberUtil.round(q / 0.04 / delay * cycles, 1));
                                }
                            }
                            progressBars[i].progressBar.setIndeterminate(true);

                            // An absolute level of 950 or more stops injection in any mode.
                            if (rig.liquidLevel>=950) {
                                log.error("stop injection by level: result {}, level {}, cycles {} rest {}", result, levelDiff, cycles, rig.restCycles );
                                rig.stopInjection();
                            }
                            // Fast mode stops injection after three readings in a row that are
                            // positive and within 1.0 of the one before. Example: readings 30.0,
                            // 30.4, 30.2, 30.1 count 0, 1, 2, 3, so the fourth stops it. Any
                            // larger jump resets the count.
                            if (fastMode > 0 && result>0 && Math.abs(prevCycleResult - result)<fastMode) {
                                if (++prevError>2) {
                                    log.debug("stop injection: result {}, level {}, cycles {} rest {}", result, levelDiff, cycles, rig.restCycles);
                                    rig.stopInjection();
                                    pause(20);
                                    pollDevice();
                                }
                            } else {
                                log.debug("reset injection {}", Math.abs(prevCycleResult - result));
                                prevError = 0;
                            }
                            // Fast mode also stops injection once the level has risen 500 above
                            // the baseline.
                            if (fastMode > 0 && levelDiff >= 500) {
                                log.debug("stop injection: result {}, level {}, cycles {} rest {} maxLevel {}", result, levelDiff, cycles, rig.restCycles, 500);
                                rig.stopInjection();
                            }
                            prevCycleResult = result;
                            pause(50);
                        }

                        if (!stopped && errors.length() != 0) {
                            break;
                        }

                        // Waits up to one second between readings, polling while the test still
                        // runs.
                        long pauseWaitTest = System.currentTimeMillis() + 1000;
                        while (pauseWaitTest > System.currentTimeMillis() && rig.cycleCount == 35 &&
                                !stopped && errors.length() == 0) {
                            log.trace("Pause waitTest {} - проверка состояния выполнения теста", pauseWaitTest - System.currentTimeMillis());
                            if (rig.cycleCount == 35) {
                                pollDevice();
                                pause(50);
                            }
                        }
                    }

                    if (errors.length() == 0 && rig.attempts > 0) {
                        errors.append("Ошибка: ");
                        errors.append(NumberUtil.errorText(rig.buffer2));
                    }

                    if (!stopped && errors.length() == 0) {

                        log.info("{}", "Окончательный замер уровня жидкости!");
                        // Lets the level settle for one second before the final reading, except on
                        // ISA rows.
                        long pauseAfterEndTest = System.currentTimeMillis() + 1000;
                        if (data.get(w).getName().contains("ISA")) {
                            pauseAfterEndTest = 0;
                        }

                        waitIdle();

                        while (!stopped && errors.length() == 0 &&
                                pauseAfterEndTest > System.currentTimeMillis()) {
                            log.trace("Pause After  End Test {} - Окончательный замер уровня жидкости ", pauseAfterEndTest - System.currentTimeMillis());
                            pollDevice();
                            pause(50);
                        }

                        // Three readings in total: the first must succeed, the next two are not
                        // checked, and the last level is the one used.
                        if (rig.checkLiquidLevel()) {
                            for (int pass = 0; pass < 2; pass++) {
                                rig.checkLiquidLevel();
                                log.debug("Филальный замер № {} - результат - {}", pass, rig.liquidLevel);
                                pause(50);
                            }

                            // Same formula as the interim result, clamped at 0 before outlet
                            // scaling and rounding. In this branch the result is stored even when
                            // the rise is small.
                            double levelDiff = rig.liquidLevel - startLevel;
                            int cycles = delay - rig.restCycles;

                            levelPoints.add(new LevelPoint(cycles, (int) levelDiff));

                            double q = levelDiff / cycles;

                            double result = q / 0.04;

                            log.info("Уровень жидкости: начальный {}, текущий {}, разница {} ({})",
                                    startLevel, rig.liquidLevel, levelDiff, result
                            );

                            result = Math.max(result, 0);
                            if (data.get(w).isOutlet() && checkOutletByTime) {
                                result = result * frequency / 1000.;
                            }
                            result = NumberUtil.round(result, 1);

                            data.get(w).setResult(i + 1, result);
                            tableModel.fireTableRowsUpdated(w, w);

                            if (data.get(w).isOutlet()) {
                                progressBars[i].setRightValue(result);
                                // The limit is the row's own filling plus variation, not the
                                // raised retry filling.
                                if (breakOnOutlet && result > data.get(w).getFilling() + data.get(w).getVariation()) {
                                    errors.append("Уровень замера \"обратки\" превысил допустимый предел!");
                                }
                            } else {
                                progressBars[i].setLeftValue(result);
                            }

                            // When the final level exceeded 1000, the filling is raised in steps
                            // of 1 until computeDelay returns a different count or drops to 10 or
                            // below. If the new count is lower, the whole pass repeats with it,
                            // including a fresh baseline and a possible drain.
                            if (errors.length() == 0 && rig.liquidLevel > 1000 && rightFilling > 0) {
                                log.warn("Требуется повторное тестирование!");
                                double adjFill = rightFilling;
                                while (!stopped && errors.length() == 0 &&
                                        CommandSender2.computeDelay(adjFill) == CommandSender2.computeDelay(rightFilling) &&
                                        CommandSender2.computeDelay(adjFill) > 10) {
                                    adjFill += 1;
                                }

                                if (!stopped && errors.length() == 0 && CommandSender2.computeDelay(adjFill) < CommandSender2.computeDelay(rightFilling)) {
                                    rightFilling = adjFill;
                                    fixPausedInjection = true;
                                    continue;
                                }
                            }
                        } else {
                            errors.append("Произошла ошибка вовремя окончательного замера уровня жидкости!");
                            data.get(w).setResult(i + 1, null);
                            return false;
                        }
                        // A final result was stored, so no further pass is needed.
                        fixPausedInjection = false;
                    } else {
                        data.get(w).setResult(i + 1, null);
                        return false;
                    }
                } else {
                    data.get(w).setResult(i + 1, null);
                    return false;
                }
            } else {
                errors.append("Не удалось установить количество рабочих циклов!");
                break;
            }
        }

        // The level points only feed this debug log. Each prints diff / 40 times 1000, the same
        // value as the result before rounding and outlet scaling, apart from the level rise being
        // truncated to an int.
        for (LevelPoint pt : levelPoints) {
            double diff = pt.cycles == 0 ? 0 : ((double) pt.levelDiff) / pt.cycles;
            log.debug("Q={}", diff / 40 * 1000);
        }

        // True only when no error was recorded, which also covers a loop left by break.
        return errors.length() == 0;
    }

    /**
     * Throttles rig queries in three tiers: a status request at most every 500 ms; pressure and
     * duty 250 ms after it; then tank temperature, power and one temperature per configured
     * channel. Resetting statusDeadline to 0 makes the third tier run in the same call as each
     * status request, otherwise every 3 s. Example: status at 0 ms, pressure on the first call
     * from 250 ms, next status from 500 ms.
     */
    private void pollDevice() {
        if (System.currentTimeMillis() >= sampleDeadline && !stopped && errors.length() == 0) {
            rig.requestStatus();
            sampleDeadline = System.currentTimeMillis() + 500;
            pollDeadline = sampleDeadline - 250;
            statusDeadline = 0;
            pause(50);
        }
        if (System.currentTimeMillis() >= pollDeadline && !stopped && errors.length() == 0) {
            rig.requestRealPressure();
            pause(50);
            rig.checkDutyDrv();
            pause(50);
            pollDeadline = System.currentTimeMillis() + 500;
        }
        if (System.currentTimeMillis() >= statusDeadline && !stopped && errors.length() == 0) {
            if (!stopped && errors.length() == 0) {
                rig.checkTankTemperature();
                pause(100);
            }
            if (!stopped && errors.length() == 0) {
                rig.requestPower();
                pause(50);
            }
            // With channelCount 1 only injector 1's temperature is requested; with 4, all four
            // are.
            if (!stopped && errors.length() == 0 && channelCount > 0) {
                rig.requestInjector1Temperature();
                pause(50);
            }
            if (!stopped && errors.length() == 0 && channelCount > 1) {
                rig.requestInjector2Temperature();
                pause(50);
            }
            if (!stopped && errors.length() == 0 && channelCount > 2) {
                rig.requestInjector3Temperature();
                pause(50);
            }
            if (!stopped && errors.length() == 0 && channelCount > 3) {
                rig.requestInjector4Temperature();
                pause(50);
            }
            statusDeadline = System.currentTimeMillis() + 3000;
        }
    }

    /**
     * Bit i is set for each selected channel i among the first four. Selecting channels 1 and 3
     * (indexes 0 and 2) gives 1 + 4 = 5.
     */
    private int channelMask() {
        return (channelSelected[0] ? 1 : 0) +
                (channelSelected[1] ? 2 : 0) +
                (channelSelected[2] ? 4 : 0) +
                (channelSelected[3] ? 8 : 0);

    }

    /**
     * One level reading for the debug summary: the cycles done and the level rise truncated to an
     * int.
     */
    private final class LevelPoint {
        int cycles, levelDiff;

        public LevelPoint(int cycles, int levelDiff) {
            this.cycles = cycles;
            this.levelDiff = levelDiff;
        }
    }
}
