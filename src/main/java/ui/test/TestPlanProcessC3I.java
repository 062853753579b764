/*
 * Runs a C3I calibration pass in a Swing background worker. doInBackground pauses the command
 * sender and reads (pressure, pulse, result) points from the shared TestPlan.data table. For each
 * pressure it keeps only strictly rising points and turns them into per-pulse TestDataCalc curves,
 * using pressure-specific builders that fit straight lines with inverseLinearFit and
 * extrapolateLinear. The map becomes the injector's source calculation; when no target exists yet,
 * it also becomes the target and is saved as JSON through ConfigStore. After a valid target code,
 * a finally block resets the plan rows and sends a fixed sequence of stand-down commands; done
 * then polls the bench, writes a report file and shows the result. The exMsg buffer carries errors
 * from the worker to done.
 */
package ui.test;

import config.ConfigStore;
import db.SqlStatement;

import app.injector.CommandSender2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import evroZa.C3I;
import evroZa.InjectorC3I;
import evroZa.Marker;
import evroZa.TestData;
import evroZa.TestDataCalc;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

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

/**
 * Created with all the UI and sender references it needs, then executed once as a SwingWorker;
 * doInBackground and done share the fields below, and done reads what the worker left in exMsg.
 */
public class TestPlanProcessC3I extends SwingWorker<Object, Object> {
    
    private static final Logger LOG = LoggerFactory.getLogger(TestPlanProcessC3I.class);
    /**
     * Count of true entries in selected, taken in the constructor; done uses it to decide how many
     * injector temperature requests, up to four, to send.
     */
    private int channelCount;
    
    private CommandSender2 cs;
    private Injector injector;
    /**
     * One flag per channel, where index i lines up with spRef[i]; done stops the progress bar of
     * each selected channel.
     */
    private boolean[] selected;
    private SensorPanel[] spRef;
    private JButton runButton;
    private AbstractTableModel tableModel;
    /**
     * Power value read from the injector at construction; the finally block of doInBackground
     * writes it back to the power register.
     */
    private Integer defaultPower;
    private Power display;
    /**
     * Poll due times in epoch milliseconds; they start at zero, so the status poll and data poll
     * in done are due on its first pass.
     */
    private long refreshDueAt;
    private long primaryDueAt;
    private long secondaryDueAt;
    /**
     * Start of the run, taken at construction; done measures the elapsed time from it for the log
     * and the dialog title.
     */
    private final long startTime;
    /**
     * Error text shared by both threads; non-empty means the run failed, done then shows it
     * instead of the success dialog, and pause stops sleeping.
     */
    private final StringBuilder exMsg = new StringBuilder();

    public TestPlanProcessC3I(CommandSender2 cs, Power display, Injector injector, boolean[] selected,
                              SensorPanel[] spRef, JButton runButton, AbstractTableModel tableModel) {
        this.cs = cs;
        this.display = display;
        this.injector = injector;
        this.selected = selected;
        this.spRef = spRef;
        this.runButton = runButton;
        this.tableModel = tableModel;
        this.defaultPower = injector.getPower();
        // Counts the selected channels by value, not position: for {true, false, true} the count
        // is 2, so done later asks for the temperatures of injectors 1 and 2.
        for (boolean b : selected) if (b) channelCount++;
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Returns null on every path; the result is left in injectorC3I and the error, if any, in
     * exMsg.
     */
    @Override
    protected Object doInBackground() {        
        
        // Holds the limits (CMIN, CMAX, origin, P3 and P4 thresholds), the target and source
        // codes, and the source and target calculation maps this method fills.
        final InjectorC3I injectorC3I = injector.getInjectorC3I();
        final ArrayList<TestPlan> deleteList = new ArrayList<>();
        final ArrayList<TestData> testData = new ArrayList<>();
        
        // If an error is already recorded, nothing is sent and the sender is not paused; done then
        // reports the existing message.
        if (exMsg.length() > 0) {
            return null;
        }
        
        /* Планы, кроме C3I */
        for (TestPlan rec : TestPlan.data) {
            // Collects every plan row whose name is not C3I.
            if (!rec.getName().equals("C3I")) {
                deleteList.add(rec);
            }
        }
        // Pauses the sender for the run. The finally block resumes it, and done does too, which
        // covers the path where the code check fails and the finally block is never entered.
        cs.setSuspended(true);
        
        /* Проверка кода */
        if (injectorC3I.getP_TARGET_CODE() == null || injectorC3I.getP_TARGET_CODE().length() != 20) {
            // The target code must be non-null and exactly 20 characters long. Otherwise only this
            // message is recorded, and the whole measurement, the finally reset and both event
            // records are skipped.
            exMsg.append("Неудалось определить код!");
        } else {
        
            // Reference points at 400: pulses 250 and 550 carry the injector's CMIN and CMAX
            // limits, while 1500 and 1600 carry a filling of 25.
            testData.add(new TestData(400, 250.0, injectorC3I.getP_Q_P2_CMIN(), 0.0, 0.0));
            testData.add(new TestData(400, 550.0, injectorC3I.getP_Q_P2_CMAX(), 0.0, 0.0));
            testData.add(new TestData(400, 1500.0, 25.d, 0.0, 0.0));
            testData.add(new TestData(400, 1600.0, 25.d, 0.0, 0.0));
        
            LOG.debug("START TEST");
            
            /* Определение версии ПО ЭБУ */
            cs.readFirmwareVersion();

            int injCount = 0;
            String title = "C3i";
            for(boolean b : this.selected) {
                if(b) {
                    ++injCount;
                }
            }
            int tp_Count = 1;
            if(title.equals("TEST")) {
                tp_Count = 0;
                for(TestPlan tp : TestPlan.data) {
                    if(tp.isSelected()) {
                        ++tp_Count;
                    }
                }
            }
            // Records the start of the run with 1 in the third argument; the finally block records
            // the end with 0 and the same counts.
            ConfigStore.recordEvent(1, title, 1, injector.getID(), injector.isExt() ? 1 : 0,
                    injector.getName(), injCount, tp_Count);

            
            LOG.debug("Форсунка - {}", injector);
            
            // Everything in this try, including exceptions thrown by the builders, ends in the
            // finally block that returns the bench to an idle state.
            try {
                
                /* Нет ошибок */
                if(exMsg.length() == 0) {
                    
                    /* Нет расчетных данных */
                    if(injectorC3I.getTargetCalc() == null) {
                        /*  Расчетные данные. */
                        ArrayList<TestData> targetData = injectorC3I.getTargetData();
                        // Reuses the injector's target list after emptying it, or starts a new
                        // one; the list is then refilled from the plan rows.
                        if(targetData != null) {
                            targetData.clear();
                        } else {
                            targetData = new ArrayList<>();
                        }
                        
                        /* Если нет тестовых данных по цели */
                        if(targetData.isEmpty()) {
                            // Takes only rows where pressure, duration, filling, variation and the
                            // first result are all present; a row missing any of them adds no
                            // point.
                            for(TestPlan dataTp : TestPlan.data) {
                                if(dataTp.getPressure() != null
                                        && dataTp.getDuration() != null
                                        && dataTp.getFilling() != null
                                        && dataTp.getVariation() != null
                                        && dataTp.getResult(1) != null) {
                                    targetData.add(new TestData(dataTp.getPressure(), dataTp.getDuration(), dataTp.getFilling(), dataTp.getVariation(), dataTp.getResult(1)));
                                }
                            }
                        }
                    }
                    
                    /* Контрольные данные */
                    ArrayList<TestData> sourceData = injectorC3I.getSourceData();
                    // When the injector already has a source list, clearing it drops the old
                    // control points before this run's rows are added with the same completeness
                    // check.
                    if(sourceData != null) {
                        sourceData.clear();
                    } else {
                        sourceData = new ArrayList<>();
                    }
                    
                    for(TestPlan dataTp : TestPlan.data) {
                        if(dataTp.getPressure() != null
                                && dataTp.getDuration() != null
                                && dataTp.getFilling() != null
                                && dataTp.getVariation() != null
                                && dataTp.getResult(1) != null) {
                            sourceData.add(new TestData(dataTp.getPressure(), dataTp.getDuration(), dataTp.getFilling(), dataTp.getVariation(), dataTp.getResult(1)));
                        }
                    }
                    /* Массив данных для каждого давления */
                    TreeMap<Integer, TestDataCalc[]> targetCalc = new TreeMap<>();

                    // Processes the first three entries of C3I.frequencies as pressures. 400, 800
                    // and 1600 get their own builders, and any other value uses the sliding-window
                    // fit in the default branch.
                    final int[] pressures = C3I.frequencies;
                    for(int k = 0; k < 3; k++) {
                        final int P_REFERENCE = pressures[k];
                        double[] pulses;
                        TestDataCalc[] values = null;
                        // Without a stored target, the pulse grid comes from C3I.getGrid and
                        // response times are zero. With a target, the pulses and response times
                        // come from the target array for this pressure, so source and target
                        // entries line up index by index.
                        if (injectorC3I.getTargetCalc() == null) {
                            pulses = C3I.getGrid(P_REFERENCE);
                        } else {
                            values = injectorC3I.getTargetCalc().get(P_REFERENCE);
                            pulses = new double[values.length];
                            for(int i = 0; i < pulses.length; i++) {
                                pulses[i] = values[i].getPulse();
                            }
                        }
                        // Keyed by pulse duration in ascending order; a later row with the same
                        // pressure and duration overwrites the earlier one.
                        TreeMap<Double, Double> pulseToValueMap = new TreeMap<>();
                        /* Собираем данные К */
                        for(TestPlan rec : TestPlan.data) {

                            if(rec.getPressure() != null && rec.getDuration() != null && rec.getResult(1) != null
                                    && rec.getPressure().intValue() == P_REFERENCE) {
                                pulseToValueMap.put(rec.getDuration().doubleValue(), rec.getResult(1));
                            }
                        }
                        /* Оставляем только монотонно возрастающие точки */
                        TreeMap<Double, Double> pulseToValueMapcopy = new TreeMap<>();
                        // Holds the last kept (pulse, value) pair. A point is kept only if both
                        // its pulse and its value are strictly larger: (100, 5), (200, 4), (300,
                        // 9) keeps (100, 5) and (300, 9).
                        double [] repaired = {-1.0, -1.0};
                        for (Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
                            Double key = sl.getKey();
                            Double value = sl.getValue();
                            if (key > repaired[0] && value > repaired[1]) {
                                pulseToValueMapcopy.put(key, value);
                                repaired[0] = key;
                                repaired[1] = value;
                            }
                        }
                        // Swaps the filtered points into the map, so the builders below see only
                        // strictly rising data.
                        pulseToValueMap.clear();
                        pulseToValueMap.putAll(pulseToValueMapcopy);
                        // Prints the kept points of each pressure to standard output.
                        System.out.println("===" + P_REFERENCE);
                        for (Map.Entry<Double, Double> sl : pulseToValueMapcopy.entrySet()) {
                            Double key = sl.getKey();
                            Double value = sl.getValue();
                            System.out.println(key + " " + value);
                        }

                    switch (P_REFERENCE) {
                        case 400: targetCalc.put(P_REFERENCE, buildCalcs400(pulses, values, pulseToValueMap, injectorC3I)); break;
                        case 800: targetCalc.put(P_REFERENCE, buildCalcs800(pulses, values, pulseToValueMap, injectorC3I)); break;
                        case 1600: targetCalc.put(P_REFERENCE, buildCalcs1600(pulses, values, pulseToValueMap, injectorC3I)); break;
                        default:
                            // One slot per grid pulse; slots that no fit reaches stay null in the
                            // stored array.
                            TestDataCalc[] массив_результатов = new TestDataCalc[pulses.length];
                            // Window of (pulse, value) points used for the current straight-line
                            // fit; the oldest point is dropped after each fitting step, so the
                            // window slides along the curve.
                            ArrayList<double[]> список_точек_с2 = new ArrayList<>();
                            // Largest grid pulse already assigned. Each grid pulse gets at most
                            // one result, in increasing pulse order.
                            double после_р_ф_сначала = 0.0;

                            for(Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
                                // The two tests together accept any value at or above CMIN. Values
                                // below CMAX only grow the window, while values at or above CMAX,
                                // and those below CMIN, which are not added, go on to the fitting
                                // step.
                                if( (injectorC3I.getP_Q_P2_CMIN() <= sl.getValue() && sl.getValue() <= injectorC3I.getP_Q_P2_CMAX())
                                        || (sl.getValue() >= injectorC3I.getP_Q_P2_CMAX()) ) {
                                    список_точек_с2.add(new double[] { sl.getKey().doubleValue(), sl.getValue().doubleValue() } );
                                    System.out.println(sl.getKey() + " " + sl.getValue());
                                    if(sl.getValue() < injectorC3I.getP_Q_P2_CMAX()) continue;
                                }
                                // A line needs at least two points. With fewer, the window keeps
                                // growing and no grid pulse is assigned for this entry.
                                if(список_точек_с2.size() >= 2) {
                                for(int m = 0; m < pulses.length; m++) {
                                    // A grid pulse is fitted when it lies at or below the current
                                    // point's pulse, or when the current point is the last in the
                                    // map, and it is above the last assigned pulse. The last entry
                                    // therefore fits all remaining higher grid pulses.
                                    if( (pulses[m] <= sl.getKey()
                                            || pulseToValueMap.lastEntry().equals(sl) )
                                            && pulses[m] > после_р_ф_сначала) {
                                        после_р_ф_сначала = pulses[m];
                                        double XRES[] = new double[список_точек_с2.size()];
                                        double YRES[] = new double[список_точек_с2.size()];
                                        for(int n = 0; n < список_точек_с2.size(); n++) {
                                            XRES[n] = список_точек_с2.get(n)[0];
                                            YRES[n] = список_точек_с2.get(n)[1];
                                        }


                                        // inverseLinearFit returns the window line's value at this
                                        // pulse. The result is rounded with NumberUtil.round and
                                        // clamped at zero; a NaN from a flat window stays NaN,
                                        // because Math.max passes NaN through.
                                        double XPOINT = Math.max(NumberUtil.round(inverseLinearFit(после_р_ф_сначала, XRES, YRES), 3), 0.0d);

                                            // The response time comes from the same index of the
                                            // stored target, or is 0.0 when no target was given.
                                            массив_результатов[m] = new TestDataCalc(pulses[m],
                                                    XPOINT,
                                                    values == null ? 0.0d : values[m].getResponseTime());
                                                    System.out.println("\t" + pulses[m] + " " + XPOINT);
                                    }
                                }

                                // Drops the oldest window point, so the next fit uses the
                                // following points along the curve.
                                список_точек_с2.remove(0);
                            }

                            }
                            targetCalc.put(P_REFERENCE, массив_результатов);
                            break;
                    }
                    }
                    
                    // Stores the results of the processed pressures as the injector's source
                    // calculation.
                    injectorC3I.setSourceCalc(targetCalc);
                    
                    /* Если нет целевых расчетных данных */
                    if(injectorC3I.getTargetCalc() == null) {
                        /* Цель = источнику */
                        injectorC3I.setTargetCalc(targetCalc);
                        
                        // Serializes the whole injectorC3I with indentation and without null
                        // fields. If serialization fails, the error is only logged and the new
                        // target stays set in memory.
                        ObjectMapper objMapper = new ObjectMapper();
                        objMapper.configure(SerializationFeature.INDENT_OUTPUT, true);
                        objMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                        try {
                            String query = objMapper.writeValueAsString(injectorC3I);
                            // Saved under the upper-cased family name, the target code and the
                            // injector name.
                            ConfigStore.saveTargetCalc(injectorC3I.getP_FAM_NAME().toUpperCase(), injectorC3I.getP_TARGET_CODE(), injector.getName(), query);
                        } catch (JsonProcessingException ex) {
                            LOG.error("", ex);
                        }
                        
                    } else 
                    {
                                      new Marker();
                                      // When a target already existed, stores the source code as
                                      // the injector's C3I code in slot 1 and detaches the C3I
                                      // data from the injector.
                                      injector.setC3iCode(1, injectorC3I.getP_SOURCE_CODE());
                        injector.setInjectorC3I(null);
                    }
                }
                
                
            } catch(Exception ex) {
                // Any failure in the calculation becomes this user message, so done shows an error
                // dialog instead of the success dialog; the reset below still runs.
                LOG.error("", ex);
                exMsg.append("Непредвиденная ошибка интерфейса!");
            } finally {
                
                /* Сброс */
                for(TestPlan rec : TestPlan.data) {
                    // Clears the working flag on every plan row, then notifies the table model so
                    // the view redraws all rows.
                    rec.setWorking(false);
                }
                this.tableModel.fireTableDataChanged();
                
                if(cs.cycleCount != 36) {
                    cs.stopTest();
                }
                
                // Restores the power register to the value captured in the constructor.
                cs.setPowerRegister(new StringBuilder(), defaultPower);
                display.setText("");
                display.setValue(0.00d);
                
                /* Пауза для команд */
                pause(20);
                
                // Stand-down sequence, sent in this order with 20 ms gaps: pressure 100, control
                // mode 3, both valves off, frequency 1000, then engine stop. After an error, pause
                // does not sleep, so these commands go out back to back.
                cs.sendPressure(100);
                pause(20);
                cs.setPressureControlMode(3);
                pause(20);
                cs.sendVenturiValve(false);
                pause(20);
                cs.sendLockValve(false);
                
                pause(20);
                cs.setFrequency(1000);
                pause(20);
                cs.requestEngineStop();
                
                // Resumes the sender before the end event is recorded.
                cs.setSuspended(false);
                
                ConfigStore.recordEvent(1, title, 0, injector.getID(),
                        injector.isExt() ? 1 : 0, injector.getName(),
                        injCount, tp_Count);
            }
        }
        
        return null;
    }


    @Override
    protected void done() {
        // Elapsed time since construction, formatted as hh:mm:ss.mmm: 3725042 ms gives 3725 s, so
        // 01:02:05.042.
        final long durationInMs = System.currentTimeMillis() - startTime;
        final String durationInHms = String.format("%02d:%02d:%02d.%03d",
                durationInMs / 1000 / 60 / 60,
                durationInMs / 1000 / 60 % 60,
                durationInMs / 1000 % 60,
                durationInMs % 1000);

        LOG.warn("DONE {}", durationInHms);

        /* Отключить красоты */
        for(int i = 0; i < this.selected.length; i++) {
            // Stops the busy animation of each selected channel; spRef needs at least as many
            // entries as selected.
            if(this.selected[i]) {
                spRef[i].progressBar.setIndeterminate(false);
            }
        }
        
        /* Первичные опрос */
        if(System.currentTimeMillis() >= primaryDueAt && exMsg.length() == 0) {
            // First poll step, due on the first pass. It sets the status poll 500 ms ahead and the
            // pressure poll 250 ms ahead, and zeroes the data poll so that the data block below
            // runs right away.
            cs.requestStatus();
            primaryDueAt = System.currentTimeMillis() + 500;
            refreshDueAt = primaryDueAt - 250;
            secondaryDueAt = 0;
            pause(50);
        }
        
        /* Вторичный опрос */
        if(System.currentTimeMillis() >= refreshDueAt && exMsg.length() == 0) {
            // Pressure and duty poll. Because the step above just moved refreshDueAt 250 ms ahead,
            // this block is skipped in the same pass unless the status request and pause together
            // take 250 ms or more.
            cs.requestRealPressure();
            pause(50);
            
            cs.checkDutyDrv();
            pause(50);
            
            refreshDueAt = System.currentTimeMillis() + 500;
        }
        
        /* Данные */
        if(System.currentTimeMillis() >= secondaryDueAt && exMsg.length() == 0) {
            
            /* Температура */
            if(exMsg.length() == 0) {

                // Each request in this block is followed by a pause, so the sender has time to
                // answer before the next command is sent.
                cs.checkTankTemperature();
                pause(100);
            }
            
            /* Напряжение и ток */
            if(exMsg.length() == 0) {

                cs.requestPower();
                pause(50);
            }

            // Temperature requests depend on the channel count, not on which channels were chosen:
            // with two selected, injectors 1 and 2 are queried.
            if(exMsg.length() == 0 && channelCount > 0) {

                cs.requestInjector1Temperature();
                pause(50);
            }
            if(exMsg.length() == 0 && channelCount > 1) {

                cs.requestInjector2Temperature();
                pause(50);
            }
            if(exMsg.length() == 0 && channelCount > 2) {

                cs.requestInjector3Temperature();
                pause(50);
            }
            if(exMsg.length() == 0 && channelCount > 3) {

                cs.requestInjector4Temperature();
                pause(50);
            }
            
            if(injector.getInjectorType() == 2) {
                /* Запрос "BIP Delphi" */
                final CommandSender2 commandSender = cs;
                // busy4 is cleared before the request; the response handling in the sender is
                // expected to set it, and the check after awaitResponse treats a value still false
                // as a failed request.
                commandSender.busy4 = false;
                if(commandSender.getTimestamp() >= 20160505000L) {
                // startCommand must succeed before sending; if it fails, another command is in
                // progress and only an error is logged.
                if(commandSender.startCommand("checkBIPDelphi")) {
                    if(commandSender.sender.send(new int[]{86, 53})) {
                        CommandSender2.LOG.info("Отправлено команду \"BIP Delphi\" ...");
                        commandSender.awaitResponse("checkBIPDelphi");
                        if(!commandSender.busy4) {
                            CommandSender2.LOG.error("Не удалось запросить \"BIP Delphi\" ...");
                        }
                    } else {
                        CommandSender2.LOG.error("Не удалось отправить команду \"BIP Delphi\" ...");
                    }
                } else {
                    CommandSender2.LOG.error("Не удалось отправить команду \"BIP Delphi\", система занята обработкой другой команды ...");
                }
                }
            }

            /* Установка времени следующего опроса */
            secondaryDueAt = System.currentTimeMillis() + 3000;
        }
        
        // Resumes the sender on every path through done, including runs that stopped at the code
        // check.
        cs.setSuspended(false);
        
        if(exMsg.length() > 0) {
            // The error text is shown centered and bold in an HTML error dialog.
            final String infoMsg = String.format("<html><center><b>%s</b></center></html>", exMsg.toString());
            final String alias = "Тестирование форсунок!";
            JOptionPane.showMessageDialog(null, infoMsg, alias, JOptionPane.ERROR_MESSAGE);
        } else {
            // The report is written only when ./testData exists relative to the working directory;
            // the dated subfolders under out are created as needed.
            if(Files.isDirectory(Paths.get("./testData"))) {
                try {
                    final LocalDateTime timePoint = LocalDateTime.now();
                    final int year = timePoint.getYear();
                    final int month = timePoint.getMonthOfYear();
                    final int day = timePoint.getDayOfMonth();
                    final int hour = timePoint.getHourOfDay();
                    final int minute = timePoint.getMinuteOfHour();
                    final int seconds = timePoint.getSecondOfMinute();
                        
                    // Builds out/year/month/day/hhmmss_name_serial.txt. Each part is padded to
                    // width 2 and its spaces are replaced by zeros, so month 3 becomes "03" and
                    // 9:05:07 becomes "090507".
                    final Path testPath = Paths.get(new StringBuilder().append("./testData/out/")
                            .append(year).append("/").append(String.format("%2s", month).replaceAll(" ", "0"))
                            .append("/").append(String.format("%2s", day).replaceAll(" ", "0"))
                            .append("/").append(String.format("%2s", hour).replaceAll(" ", "0"))
                            .append(String.format("%2s", minute).replaceAll(" ", "0"))
                            .append(String.format("%2s", seconds).replaceAll(" ", "0"))
                            .append("_").append(injector.getName()).append("_").append(injector.getSerialNumb1())
                            .append(".txt").toString());
                    Files.createDirectories(testPath.getParent());
                    
                    // createFile throws if the file already exists, for example after two runs in
                    // the same second for the same injector and serial. The IOException is logged
                    // and the success dialog still appears.
                    final Path testFile = Files.createFile(testPath);
                    final Writer writer = new BufferedWriter(new OutputStreamWriter(
                          new FileOutputStream(testFile.toFile()), StandardCharsets.UTF_8));
                    
                    final StringBuilder strB = new StringBuilder();
                    // One line per plan row with ten tab-separated fields; for the object fields a
                    // null prints as a single space.
                    for(TestPlan rec : TestPlan.data) {
                        strB.append(rec.getName()).append("\t");
                        strB.append( String.valueOf(rec.getPressure()).replaceAll("null", " ")).append("\t");
                        strB.append( String.valueOf(rec.getDuration()).replaceAll("null", " ")).append("\t");
                        // Numbers are formatted with one decimal, and any comma is turned into a
                        // dot, so a decimal-comma locale still writes "12.3" rather than "12,3".
                        strB.append( String.format("%.1f", rec.getFilling()).replaceAll(",", ".").replaceAll("n", " ")).append("\t");
                        strB.append( String.format("%.1f", rec.getVariation()).replaceAll(",", ".").replaceAll("n", " ")).append("\t");
                        strB.append( String.valueOf(rec.getValve()).replaceAll("null", " ")).append("\t");
                        strB.append( String.valueOf(rec.getCyclesIdle()).replaceAll("null", " ")).append("\t");
                        strB.append( String.valueOf(rec.getCyclesWork()).replaceAll("null", " ")).append("\t");
                        strB.append( String.valueOf(rec.getFrequency()).replaceAll("null", " ")).append("\t");
                        strB.append( String.format("%.1f", rec.getResult1()).replaceAll(",", ".").replaceAll("n", " ")).append("\n");
                    }
                    writer.write(strB.toString());
                    writer.close();
                } catch (IOException ex) {
                    LOG.error("", ex);
                }
            }
            
            String infoMsg = String.format("<html><center><b>%s</b></center></html>",
                    "Тестирование завершено успешно, проверте результаты!");
            // The dialog title carries the elapsed time computed at the top of done.
            String alias = new StringBuilder().append("Тестирование форсунок: ").append(durationInHms).toString();
            JOptionPane.showMessageDialog(null, infoMsg, alias, JOptionPane.INFORMATION_MESSAGE);
        }
        
        // Re-enables the run button on both the error path and the success path.
        runButton.setEnabled(true);
        super.done();
    }
    
    /**
     * Пауза.
     * @param timeoutInMs задержка
     */
    private void pause(int timeoutInMs) {
        // Sleeps only while no error is recorded. An interrupt ends the sleep early and is
        // otherwise ignored.
        try {
            if(exMsg.length() == 0) {
                Thread.sleep(timeoutInMs);
            }
        } catch (InterruptedException ex) {}
    }
    
    
    /**
     * Аппроксимация значения.
     * @param value значение которое необходимо аппроксимировать
     * @param x элементы массива X
     * @param y элементы массива Y
     * @return аппроксимированное значение
     */
    private static double inverseLinearFit(double value, double[] x, double[] y) {
        // Fits x against y by least squares (x = const_A + A·y) and solves that line for y at x =
        // value. With x = {1, 2, 3} and y = {2, 4, 6}: A = 4/8 = 0.5 and const_A = 0, so value 2.5
        // gives 5.
        double xTemp, avg_x = 0.0, yTemp, avg_y = 0.0, sumOfProducts = 0.0, sumOfSquares = 0.0;
        for(int i = 0; i < x.length; i++) {
            xTemp = x[i];
            avg_x += xTemp;
        }
        avg_x = avg_x / x.length;
        for(int i = 0; i < y.length; i++) {
            yTemp = y[i];
            avg_y += yTemp;
        }
        avg_y = avg_y / y.length;
        for(int i = 0; i < y.length; i++) {
            sumOfProducts += (x[i] - avg_x) * (y[i] - avg_y);
            sumOfSquares += Math.pow(y[i] - avg_y, 2);
        }
        // When all y values are equal, sumOfSquares is 0 and the result is infinite or NaN. Two
        // points with different y values give the line through both points exactly.
        double A = sumOfProducts / sumOfSquares;
        double const_A = avg_x - (A * avg_y);
        return (value - const_A) / A;
    }
    
    /**
     * Линейная экстраполяция через опорную точку.
     * @param x аргумент
     * @param x1 значение опорной точки
     * @param x2 аргумент опорной точки
     * @param y элементы массива X
     * @param y1 элементы массива Y
     * @return экстраполированное значение
     */
    private static double extrapolateLinear(double x, double x1, double x2, double[] y, double[] y1) {
        // Least-squares slope of a line forced through the point (x2, x1), with y as the abscissa
        // and y1 as the ordinate. For point (2, 3) with y = {3, 4} and y1 = {5, 7}: m = 10/5 = 2
        // and b = 3 - 4 = -1, so x = 5 gives 9.
        double sumOfProducts = 0.0d, sumOfSquares = 0.0d;
        for(int i = 0; i < y1.length; i++) {
            sumOfProducts += (y[i] - x2) * (y1[i] - x1);
            sumOfSquares += Math.pow(y[i] - x2, 2);
        }
        // The loop runs over y1.length, so y must have at least that many entries.
        double m = sumOfProducts / sumOfSquares;
        double b = x1 - m * x2;
        return (m * x + b);
    }
    
    /**
     * Преобразование объекта double в массив.
     * @param obj набор double
     * @return массив double
     */
    private static double[] toDoubleArray(Object[] obj) {
        // Returns null for both a null and an empty input, so callers that pass the result to the
        // fit functions need at least one element.
        if (obj == null) {
            return null;
        } else if (obj.length == 0) {
            return null;
        }
        final double[] result = new double[obj.length];
        for (int i = 0; i < obj.length; i++) {
            // Each element must be a Double, or the cast throws ClassCastException.
            result[i] = ((Double) obj[i]).doubleValue();
        }
        return result;
    }
    
  
    
  
    public static void main(String[] args) {
      
// Deletes every tb_injector_hist row whose key starts with F, using a ConfigStore connection; an
// SQLException is only logged.
try (final SqlStatement statement = new SqlStatement("DELETE FROM tb_injector_hist WHERE key LIKE 'F%'", ConfigStore.getConnection())) {
                statement.execute();
            } catch (SQLException ex) {
                LOG.error("", ex);
            } 
        
        // Ends the JVM right after the delete.
        System.exit(0);
        final ArrayList<Double> list1 = new ArrayList<>();
        final ArrayList<Double> list2 = new ArrayList<>();
        
        System.out.println("----------------1600 pressure");
        list1.clear();
        list2.clear();
        
        list1.add(810.d);
        list2.add(1600.d);
        list1.add(650.d);
        list2.add(1200.d);
        
        list1.add(0.d);
        list2.add(150.d);
        
        // Fits list1 against list2 and returns list2's fitted value where list1 equals 15.
        final double A = inverseLinearFit(15.d, toDoubleArray(list1.toArray()), toDoubleArray(list2.toArray()));
        
        System.out.println("----------------1200 pressure");
        
        // The lists are not cleared between blocks, so each later fit also includes the points of
        // the earlier blocks.
        list1.add(700.d);
        list2.add(1600.d);
        list1.add(570.d);
        list2.add(1200.d);
        
        final double B = inverseLinearFit(15.d, toDoubleArray(list1.toArray()), toDoubleArray(list2.toArray()));
        
        System.out.println("-----------------800 pressure");
        
        list1.add(375.d);
        list2.add(1000.d);
        list1.add(335.d);
        list2.add(800.d);
        
        final double C = inverseLinearFit(15.d, toDoubleArray(list1.toArray()), toDoubleArray(list2.toArray()));
        
        System.out.println("-----------------230 pressure");
        list1.add(198.d);
        list2.add(1200.d);
        list1.add(117.d);
        list2.add(900.d);
        
        list1.add(170.d);
        list2.add(480.d);
        
        final double D = inverseLinearFit(15.d, toDoubleArray(list1.toArray()), toDoubleArray(list2.toArray()));
    }
    
    /**
     * Расчет данных для 400 бар
     * @param pulses длительности импульсов
     * @param responseTimeList данные с временем отклика, может быть null
     * @param pulseToValueMap карта импульс - значение
     * @return рассчитанные данные
     */
    private static TestDataCalc[] buildCalcs400(
            double[] pulses,
            TestDataCalc[] responseTimeList,
            TreeMap<Double, Double> pulseToValueMap, InjectorC3I injectorC3I) {
        
        // Collects results in grid order; the returned array can be shorter than pulses.
        final LinkedList<TestDataCalc> targetList = new LinkedList<>();
        
        /* Собрать нижнюю часть графика */
        final LinkedList<Double> xRES = new LinkedList<>();
        // Points of the lower segment: values above CMIN, up to and including the first one above
        // CMAX.
        final LinkedList<Double> yRES = new LinkedList<>();
        // Value of the last point taken into the lower segment; the upper segment uses only points
        // strictly above it.
        double REPAIRED = 0;

        for(Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            if(sl.getValue() > injectorC3I.getP_Q_P2_CMIN()) {
                xRES.add(sl.getKey());
                yRES.add(sl.getValue());
                REPAIRED = sl.getValue();
                if(sl.getValue() > injectorC3I.getP_Q_P2_CMAX()) {
                    break;
                }
            }
        }
        
        final double XRES[] = toDoubleArray(xRES.toArray());
        final double YRES[] = toDoubleArray(yRES.toArray());
        
        final double ORIGINE = injectorC3I.getP_Q_ORIGINE();
        // Arguments are swapped (values as x, pulses as y), so this yields the pulse at which the
        // lower line reaches the origin value; the upper line is anchored at that point.
        final double ORIGINE_q_XPOINT = inverseLinearFit(ORIGINE, YRES, XRES);
        
        /* Ниже минимального значения */
        double after_q_fuite_is_zero = 0.0;
        // Fits grid pulses with the lower line and stops after the first fitted value above CMAX,
        // which is still kept. after_q_fuite_is_zero ends as the last pulse handled.
        for (int i = 0; i < pulses.length; i++) {
            after_q_fuite_is_zero = pulses[i];
            final double XPOINT = Math.max(inverseLinearFit(after_q_fuite_is_zero, XRES, YRES), 0.0d);
            
            /* Добавление значения */
            targetList.add(new TestDataCalc(pulses[i], XPOINT, responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
            
            // If no fitted value exceeds CMAX, the loop covers the whole grid, and the upper loop
            // below adds nothing.
            if(XPOINT > injectorC3I.getP_Q_P2_CMAX()) {
                break;
            }
        }
        
        /* От минимального до максимального значения */
        xRES.clear();
        yRES.clear();
        // Upper segment: every point whose value is above the last lower-segment value.
        for(Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            if(sl.getValue() > REPAIRED) {
                xRES.add(sl.getKey());
                yRES.add(sl.getValue());
            }
        }
        
        final double XRES1[] = toDoubleArray(xRES.toArray());
        final double YRES1[] = toDoubleArray(yRES.toArray());
        
        for (int i = 0; i < pulses.length; i++) {
            if (pulses[i] > after_q_fuite_is_zero) {
                // Grid pulses greater than the last lower-segment pulse use a line through (anchor
                // pulse, origin value) with the slope fitted to the upper points.
                final double XPOINT = Math.max(extrapolateLinear(pulses[i], ORIGINE, ORIGINE_q_XPOINT, XRES1, YRES1), 0.0d);
                
                /* Добавление значения */
                targetList.add(new TestDataCalc(pulses[i], XPOINT, responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
            }
        }
        
        /* Формирование массива */
        final TestDataCalc[] targetData = new TestDataCalc[targetList.size()];
        for(int i = 0; i < targetList.size(); i++) {
            targetData[i] = targetList.get(i);
        }
        return targetData;
    }
    
    /**
     * Расчет данных для 800 бар
     * @param pulses длительности импульсов
     * @param responseTimeList данные с временем отклика, может быть null
     * @param pulseToValueMap карта импульс - значение
     * @return рассчитанные данные
     */
    private static TestDataCalc[] buildCalcs800(
            double[] pulses,
            TestDataCalc[] responseTimeList,
            TreeMap<Double, Double> pulseToValueMap, InjectorC3I injectorC3I) {
        
        final LinkedList<TestDataCalc> targetList = new LinkedList<>();
        
        // <editor-fold defaultstate="collapsed" desc="собрать только нижнюю часть графика">
        final LinkedList<Double> xRES = new LinkedList<>();
        final LinkedList<Double> yRES = new LinkedList<>();
        // i1 ends as the grid index of the last lower-segment entry, which is also its position in
        // targetList.
        int i1 = Integer.MIN_VALUE;
        // i2 becomes the grid index of the first upper-segment entry; it stays at MAX_VALUE if
        // none is found.
        int i2 = Integer.MAX_VALUE;
        for(Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            // Lower segment: values above Q1_P3, up to and including the first one above Q2_P3.
            if (sl.getValue() > injectorC3I.getP_Q1_P3()) {
                xRES.add(sl.getKey());
                yRES.add(sl.getValue());
                if (sl.getValue() > injectorC3I.getP_Q2_P3()) {
                    break;
                }
            }
        }
        
        final double XRES[] = toDoubleArray(xRES.toArray());
        final double YRES[] = toDoubleArray(yRES.toArray());
        
        for (int i = 0; i < pulses.length; i++) {
            i1 = Math.max(i1, i);
            final double XPOINT = Math.max(inverseLinearFit(pulses[i], XRES, YRES), 0.0d);
            
            targetList.add(new TestDataCalc(pulses[i], XPOINT,
                    responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
            
            // Stops after the first fitted value above Q2_P3; that entry is kept as the last of
            // the lower part.
            if (XPOINT > injectorC3I.getP_Q2_P3()) {
                break;
            }
        }
        // </editor-fold>
        
        // <editor-fold defaultstate="collapsed" desc="собрать только верхнюю часть графика">
        xRES.clear();
        yRES.clear();
        for (Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            // Upper segment: every point at or above Q3_P3.
            if (sl.getValue() >= injectorC3I.getP_Q3_P3()) {
                xRES.add(sl.getKey());
                yRES.add(sl.getValue());
            }
        }
        
        final double XRES1[] = toDoubleArray(xRES.toArray());
        final double YRES1[] = toDoubleArray(yRES.toArray());
        
        for (int i = 0; i < pulses.length; i++) {
            if (i > i1) {
                final double XPOINT = Math.max(inverseLinearFit(pulses[i], XRES1, YRES1), 0.0d);
                // Only grid pulses after the lower part whose fitted value reaches Q3_P3 are
                // added; the first such index sets i2.
                if (XPOINT >= injectorC3I.getP_Q3_P3()) {
                    i2 = Math.min(i2, i);
                    targetList.add(new TestDataCalc(pulses[i], XPOINT,
                            responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
                }
            }
        }
        // </editor-fold>
        
        // <editor-fold defaultstate="collapsed" desc="интерполяция между нижней и верхней частями">
        /* Верхняя часть (с импульса i2) стоит в списке сразу за нижней, с места i1 + 1 */
        if (i2 != Integer.MAX_VALUE) {
            xRES.clear();
            yRES.clear();
            // The two points give a line straight through the last lower result and the first
            // upper result.
            xRES.add(targetList.get(i1).getPulse());
            yRES.add(targetList.get(i1).getResult());
            xRES.add(targetList.get(i1 + 1).getPulse());
            yRES.add(targetList.get(i1 + 1).getResult());
            final double XRES2[] = toDoubleArray(xRES.toArray());
            final double YRES2[] = toDoubleArray(yRES.toArray());
            
            for (int i = 0; i < pulses.length; i++) {
                // Gap pulses between the two parts are inserted at list position i. With i1 = 3
                // and i2 = 6, pulse 4 goes to position 4 and pulse 5 to position 5, before the
                // upper entries.
                if (i > i1 && i < i2) {
                    final double XPOINT = Math.max(inverseLinearFit(pulses[i], XRES2, YRES2), 0.0d);
                    /* На место импульса: между нижней и верхней частями */
                    targetList.add(i, new TestDataCalc(pulses[i], XPOINT,
                            responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
                }
            }
        }
        // </editor-fold>
        
        /* Формирование массива */
        final TestDataCalc[] targetData = new TestDataCalc[targetList.size()];
        for(int i = 0; i < targetList.size(); i++) {
            targetData[i] = targetList.get(i);
        }
        return targetData;
    }
        
    /**
     * Расчет данных для 1600 бар
     * @param pulses длительности импульсов
     * @param responseTimeList данные с временем отклика, может быть null
     * @param pulseToValueMap карта импульс - значение
     * @return рассчитанные данные
     */
    private static TestDataCalc[] buildCalcs1600(
        double[] pulses,
        TestDataCalc[] responseTimeList,
        TreeMap<Double, Double> pulseToValueMap, InjectorC3I injectorC3I) {
        
        final LinkedList<TestDataCalc> targetList = new LinkedList<>();
        
        // <editor-fold defaultstate="collapsed" desc="собрать только нижнюю часть графика">
        final LinkedList<Double> xRES = new LinkedList<>();
        final LinkedList<Double> yRES = new LinkedList<>();
        // Shared grid cursor: each segment starts after the last index used by the previous one,
        // so each grid pulse is fitted by exactly one segment, and the result has one entry per
        // pulse in grid order.
        int i1 = Integer.MIN_VALUE;
        // Lower segment: points from the start of the map, up to and including the first value
        // above Q1_P4, with no lower bound.
        for(Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            xRES.add(sl.getKey());
            yRES.add(sl.getValue());
            if (sl.getValue() > injectorC3I.getP_Q1_P4()) {
                break;
            }
        }
        
        final double XRES[] = toDoubleArray(xRES.toArray());
        final double YRES[] = toDoubleArray(yRES.toArray());
        
        for (int i = 0; i < pulses.length; i++) {
            if (i <= i1) continue;
            i1 = Math.max(i1, i);
            final double XPOINT = Math.max(inverseLinearFit(pulses[i], XRES, YRES), 0.0d);
            
            targetList.add(new TestDataCalc(pulses[i], XPOINT, responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
            
            // The pulse whose fitted value first crosses Q1_P4 is still fitted by the lower line;
            // the next segment starts after it.
            if (XPOINT > injectorC3I.getP_Q1_P4()) {
                break;
            }
        }
        // </editor-fold>
        
        // <editor-fold defaultstate="collapsed" desc="собрать первую среднюю часть графика">
        xRES.clear();
        yRES.clear();
        for (Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            // First middle segment: values at or above Q1_P4, up to and including the first one
            // above Q2_P4.
            if (sl.getValue() >= injectorC3I.getP_Q1_P4()) {
                xRES.add(sl.getKey());
                yRES.add(sl.getValue());
                if (sl.getValue() > injectorC3I.getP_Q2_P4()) {
                    break;
                }
            }
        }
        
        final double XRES1[] = toDoubleArray(xRES.toArray());
        final double YRES1[] = toDoubleArray(yRES.toArray());
        
        // If any segment's loop runs to the end of the grid without crossing its threshold, i1
        // reaches the last index and the later segments add nothing.
        for (int i = 0; i < pulses.length; i++) {
            if (i <= i1) continue;
            i1 = Math.max(i1, i);
            final double XPOINT = Math.max(inverseLinearFit(pulses[i], XRES1, YRES1), 0.0d);
            targetList.add(new TestDataCalc(pulses[i], XPOINT, responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
            if (XPOINT > injectorC3I.getP_Q2_P4()) {
                break;
            }
        }
        // </editor-fold>
        
        // <editor-fold defaultstate="collapsed" desc="собрать вторую среднюю часть графика">
        xRES.clear();
        yRES.clear();
        for (Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            // Second middle segment: values at or above Q2_P4, up to and including the first one
            // above Q3_P4.
            if (sl.getValue() >= injectorC3I.getP_Q2_P4()) {
                xRES.add(sl.getKey());
                yRES.add(sl.getValue());
                if (sl.getValue() > injectorC3I.getP_Q3_P4()) {
                    break;
                }
            }
        }
        
        final double XRES2[] = toDoubleArray(xRES.toArray());
        final double YRES2[] = toDoubleArray(yRES.toArray());
        
        for (int i = 0; i < pulses.length; i++) {
            if (i <= i1) continue;
            i1 = Math.max(i1, i);
            final double XPOINT = Math.max(inverseLinearFit(pulses[i], XRES2, YRES2), 0.0d);
            targetList.add(new TestDataCalc(pulses[i], XPOINT, responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
            if (XPOINT > injectorC3I.getP_Q3_P4()) {
                break;
            }
        }
        // </editor-fold>
        
        // <editor-fold defaultstate="collapsed" desc="собрать только верхнюю часть графика">
        xRES.clear();
        yRES.clear();
        for (Map.Entry<Double, Double> sl : pulseToValueMap.entrySet()) {
            // Upper segment: every value at or above Q3_P4; it fills all remaining grid pulses
            // with no stop threshold.
            if (sl.getValue() >= injectorC3I.getP_Q3_P4()) {
                xRES.add(sl.getKey());
                yRES.add(sl.getValue());
            }
        }
        
        final double XRES3[] = toDoubleArray(xRES.toArray());
        final double YRES3[] = toDoubleArray(yRES.toArray());
        
        for (int i = 0; i < pulses.length; i++) {
            if (i <= i1) continue;
            i1 = Math.max(i1, i);
            final double XPOINT = Math.max(inverseLinearFit(pulses[i], XRES3, YRES3), 0.0d);
            targetList.add(new TestDataCalc(pulses[i], XPOINT, responseTimeList == null ? 0.0 : responseTimeList[i].getResponseTime()));
        }
        // </editor-fold>
        
        /* Формирование массива */
        final TestDataCalc[] targetData = new TestDataCalc[targetList.size()];
        for(int i = 0; i < targetList.size(); i++) {
            targetData[i] = targetList.get(i);
        }
        return targetData;
    }
    
}
