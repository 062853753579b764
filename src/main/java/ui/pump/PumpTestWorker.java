/*
 * Drives one pump test run on a background thread. It configures the bench through the
 * CommandSender2 controller, walks every selected PumpTest row in list order, and writes measured
 * results back into the rows and the Swing table. doInBackground sends the setup commands, and for
 * each row sets speed, pressure and valve or duty outputs by pump type, then calls runFlowTest,
 * which waits for stable pressure, reads two flow meters in turn and can fill the PressureChart.
 * The shared errors buffer acts as the stop flag: each guarded stage checks it and skips its work
 * once any message is appended. The finally block always winds the bench down, and done() reports
 * errors or success on the event thread.
 */
package ui.pump;

import config.ConfigStore;

import app.injector.CommandSender2;

import java.awt.Color;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JTable;
import javax.swing.SwingWorker;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.NumberUtil;
import ui.gaure.ValveSwitch;

/**
 * SwingWorker that publishes no intermediate values: progress is shown by changing the table
 * model, labels and progress bar directly, and doInBackground returns null on every path.
 */
public class PumpTestWorker extends SwingWorker<Object, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(PumpTestWorker.class);

    /**
     * Shared command channel; many reads here are request-then-read pairs, a request call followed
     * by reading a public controller field such as realPressure, cycles, engineSpeed, flow or
     * meterPulse.
     */
    private final CommandSender2 controller;
    private final Pump pump;
    private final AbstractTableModel tableModel;
    private final boolean recordDiagram;
    private final JTable table;
    private final JLabel[] labels;
    private final JButton startButton;
    private final PressureChart chart;
    /**
     * railCoeff scales meter 1 pulses and pumpCoeff scales meter 2 pulses in runFlowTest; both are
     * read from config in the constructor.
     */
    private final Double railCoeff;
    private final Double pumpCoeff;
    private final int channel;
    private final int valveNumber;
    private final int eav;
    private final boolean boost;
    private final JProgressBar progressBar;
    /**
     * Code for the pump family: 0 for DENSO HP0, 1 for BOSCH CP1, 2 for BOSCH CP2, 3 for anything
     * else; types 1 and 3 share the same EAV/ZME handling throughout.
     */
    private final int pumpType;
    /**
     * When false, the engine speed commands, speed calibration, boost enable and the engine
     * register ramp-down are all skipped.
     */
    private final boolean engineControl;
    /**
     * Collects error messages, joined without separators; non-empty means the run has failed and
     * later guarded stages are skipped. It has package visibility and is read in done() after the
     * background work ends.
     */
    final StringBuilder errors;
    private final ValveSwitch valves;
    /**
     * Count of in-window pressure readings in runFlowTest; 3 or more means pressure counts as
     * stable. It is reset per test but not by an out-of-window reading, so the readings need not
     * be consecutive.
     */
    private int stableCount = 0;
    /**
     * Picks the chart level code; when it is 0, runFlowTest replaces it with the level reported by
     * the controller, and the replaced value stays for later tests in the same run.
     */
    private int pressureRange;
    /**
     * Set when the worker is constructed, so the time shown in done() also covers any wait before
     * execute() is called.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Last duty levels sent to the CP2 outputs: index 0 is the HP output and index 1 the ZME
     * output, which rampOutputs starts from; only these two entries are read.
     */
    private int[] outputLevels = new int[]{90, 90, 100, 110};

    public PumpTestWorker(final CommandSender2 controller, final Pump pump,
                          final JLabel[] labels, final ValveSwitch valves, final JButton startButton, final JTable table, final PressureChart chart,
                          final boolean recordDiagram, final int pressureRange, final int channel, final int valveNumber,
                          final int eav, boolean boost, JProgressBar progressBar) {
        this.progressBar = progressBar;
        this.pressureRange = pressureRange;
        this.channel = channel;
        this.recordDiagram = recordDiagram;
        this.chart = chart;
        errors = new StringBuilder();
        this.controller = controller;
        this.pump = pump;
        this.valveNumber = valveNumber;
        this.eav = eav;
        this.boost = boost;
        this.labels = labels;
        this.valves = valves;
        this.startButton = startButton;
        this.table = table;
        // The cast requires the table's model to be an AbstractTableModel, or the constructor
        // throws ClassCastException; the model is used to fire full data-changed events.
        this.tableModel = (AbstractTableModel) table.getModel();
        // Double.valueOf throws on a non-numeric value, so both coefficients must be configured
        // before the worker can be built.
        railCoeff = Double.valueOf(ConfigStore.get("RAIL_COEFF"));
        pumpCoeff = Double.valueOf(ConfigStore.get("PUMP_COEFF"));
        // An absent or empty ENGINE_CONTROL setting means engine control is on; any set value
        // other than "1" turns it off.
        if (ConfigStore.get("ENGINE_CONTROL") != null && !ConfigStore.get("ENGINE_CONTROL").isEmpty()) {
            this.engineControl = ConfigStore.get("ENGINE_CONTROL").equals("1");
        } else {
            this.engineControl = true;
        }
        // Producer and type codes are 1-based indexes into Pump's lookup tables, so a code of 0
        // falls outside the arrays.
        final String producer = Pump.pumpProducer[pump.getProducer() - 1];
        final String type = Pump.pumpType[pump.getProducer() - 1][pump.getType() - 1];
        // Example: producer "BOSCH" with type "CP2" gives 2, while "DENSO" with "CP1" falls
        // through to 3.
        this.pumpType = producer.equals("DENSO") && type.equals("HP0") ? 0
            : producer.equals("BOSCH") && type.equals("CP1") ? 1
            : producer.equals("BOSCH") && type.equals("CP2") ? 2
            : 3;
    }

    @Override
    protected Object doInBackground() {
        // Labels switch to the running colours before any command is sent; the finally block and
        // done() restore the background.
        table.setEnabled(true);
        for (final JLabel label : labels) {
            label.setForeground(Color.YELLOW.darker());
            label.setBackground(Color.BLUE.darker());
        }
        // Records the start event with 1 as the third argument; the finally block records the same
        // event with 0.
        ConfigStore.recordEvent(2, "PUMP " + pump.getName(), 1, pump.getID(), 1, "", 1, 1);
        try {
            startButton.setEnabled(false);
            // The HP start level is zeroed here; for CP2 the start sequence below raises both
            // levels to 95 before the first ramp.
            outputLevels[0] = 0;
            // Blocks while the controller is paused, before any command goes out.
            waitForPumpIdle();

            try {
                Thread.sleep(50L);
            } catch (InterruptedException ie) {
                // do nothing
            }

            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            // checkPressure, sensor setup, temperature limits and the frequency changer choice are
            // sent whether or not errors is empty; from setTestMode on, each stage is guarded by
            // errors.
            controller.checkPressure();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            // Sensor setup is sent only when both the producer and pressure settings are present;
            // a non-numeric pressure makes Integer.valueOf throw, which the outer catch turns into
            // the generic interface error.
            if (ConfigStore.get("PRESSURE_SENSOR_PRODUCER") != null && !ConfigStore.get("PRESSURE_SENSOR_PRODUCER").isEmpty() &&
                ConfigStore.get("PRESSURE_SENSOR_PRESSURE") != null && !ConfigStore.get("PRESSURE_SENSOR_PRESSURE").isEmpty()) {
                controller.sendSensorSetup(ConfigStore.get("PRESSURE_SENSOR_PRODUCER"), Integer.valueOf(ConfigStore.get("PRESSURE_SENSOR_PRESSURE")));
            }
            // параметры обогрева/охлаждения стенда
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            if (ConfigStore.get("TEMP_HEATER") != null && !ConfigStore.get("TEMP_HEATER").isEmpty() &&
                ConfigStore.get("TEMP_COOLER") != null && !ConfigStore.get("TEMP_COOLER").isEmpty()) {
                controller.setTemperatureLimits(Integer.valueOf(ConfigStore.get("TEMP_HEATER")), Integer.valueOf(ConfigStore.get("TEMP_COOLER")));
            }
            // выбор преобразователя частоты
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            // Any value other than "2", including none, selects frequency changer 1.
            if (ConfigStore.get("FREQUENCY_CHANGER") != null && ConfigStore.get("FREQUENCY_CHANGER").equals("2")) {
                controller.setFrequencyChanger(2);
            } else {
                controller.setFrequencyChanger(1);
            }

            // режим тестирования насосов
            if (errors.length() == 0) {
                if (!controller.setTestMode(2)) {
                    errors.append("Не удалось установить режим тестирования насосов!");
                }
                // For pump types 1 and 3, EAV duty starts at 90 percent on the 0–255 scale and ZME
                // at frequency 180 with zero duty and amperage; the same values are restored after
                // each test and in finally.
                if (pumpType == 1 || pumpType == 3) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.setDutyEav(percentToByte(90));
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.sendAmperageEav();
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.sendFrequencyZme(180);
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.setDutyZme(0);
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.sendAmperageZme(0);
                }
            }
            // выбор типа насоса
            if (errors.length() == 0) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                if (!controller.setPumpType(pumpType)) {
                    errors.append("Не удалось установить тип насоса!");
                }
            }
            // включение подкачки
            if (errors.length() == 0 && boost && engineControl) {
                if (errors.length() == 0) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    if (!controller.enablePump()) {
                        errors.append("Не удалось включить подкачку!");
                    } else {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException ie) {
                            // do nothing
                        }
                    }
                }
            }
            // режим управления давлением
            if (errors.length() == 0) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                if (!controller.setPressureControlMode(2)) {
                    errors.append("Не удалось установить режим управления давлением!");
                }
            }
            // выбор ШИМа
            if (errors.length() == 0) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                if (!controller.setPumpVoltage(pump.getPower())) {
                    errors.append("Не удалось установить выбор напряжения ШИМА подкачки!");
                }
            }
            // направление вращения двигателя
            if (errors.length() == 0) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                if (!controller.sendEngineRotation(pump.getRotation())) {
                    errors.append("Не удалось установить направление вращения двигателя!");
                }
            }
            // обороты двигателя
            if (errors.length() == 0 && engineControl) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                // Speed 100 is sent before the engine starts; each row's own speed is set later by
                // calibrateSpeed.
                if (!controller.sendEngineSpeed(100)) {
                    errors.append("Не удалось установить обороты двигателя!");
                }
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            if (errors.length() == 0) {
                // CP2 outputs are driven to 95/95 before the engine starts, and outputLevels
                // records that so later ramps begin from 95.
                if (pumpType == 2) {
                    controller.sendDutyCp2(95, 95);
                    controller.setDutyEAV(5.0d);
                    controller.setDutyZME(5.0d);
                    outputLevels[0] = 95;
                    outputLevels[1] = 95;
                }
                if (!controller.requestEngineStart()) {
                    errors.append("Не удалось запустить двигатель!");
                }
            }
            // установить давление 0
            if (errors.length() == 0) {
                // Pressure is set to 0 before the first row so each test raises it from a known
                // value.
                if (!controller.sendPressure(0)) {
                    errors.append("Не удалось установить давление!");
                }
            }
            try {
                Thread.sleep(100L);
            } catch (InterruptedException ie) {
                // do nothing
            }

            int step = -1;
            testSteps:
            for (final PumpTest data : PumpTest.data) {
                if (errors.length() != 0) {
                    break testSteps;
                }
                if (data.isSelected()) {
                    step++;
                    // Both valves close and meter -1 is selected before each row so no meter is
                    // connected while the outputs change.
                    valves.setFirstValve(false);
                    valves.setSecondValve(false);
                    controller.setMeterID(-1);
                    if (data.isSelected()) {
                        data.setWorking(true);
                        data.setResult1(null);
                        data.setResult2(null);
                        // The model index is converted to a view index so scrolling reaches the
                        // right row when the table is sorted.
                        table.scrollRectToVisible(table.getCellRect(table.convertRowIndexToView(PumpTest.data.indexOf(data)), 0, true));
                        progressBar.setIndeterminate(true);
                        progressBar.setString(data.getName());
                        // Every row gets the valve number and EAV setting chosen for the whole
                        // run, overwriting what it held; the HP0 plunger choice and the EAV duty
                        // below read them back from the row.
                        data.setValveNo(valveNumber);
                        data.setEav(eav);
                        tableModel.fireTableDataChanged();
                        for (final JLabel label : labels) {
                            label.setText("- - - - - - -");
                        }
                        if (errors.length() == 0) {
                            // Обороты двигателя
                            if (engineControl) {
                                // A missing speed becomes 0; calibrateSpeed then moves the engine
                                // register toward that target.
                                final int speed = data.getSpeed() == null ? 0 : data.getSpeed();
                                calibrateSpeed(speed);
                                if (errors.length() == 0 && (pumpType == 1 || pumpType == 3)) {
                                    if (data.getFrequency() != null && data.getFrequency() > 0) {
                                        try {
                                            Thread.sleep(20L);
                                        } catch (InterruptedException ie) {
                                            // do nothing
                                        }
                                        if (!controller.sendFrequencyZme(data.getFrequency())) {
                                            errors.append("Не удалось установить частоту ZME!");
                                            // This unlabeled break leaves the loop over
                                            // PumpTest.data, ending the whole run just as break
                                            // testSteps does.
                                            break;
                                        }
                                        controller.requestFrequencyZme();
                                    }
                                }
                            }
                            // начальный угол для HP0
                            if (pumpType == 0) {
                                // The HP0 angle is sent only when set and positive.
                                if (errors.length() == 0 && data.getAngle1() != null && data.getAngle1() > 0) {
                                    if (!controller.setAngle1(data.getAngle1())) {
                                        errors.append("Не удалось передать угол срабатывания клапана HP0!");
                                    }
                                }
                                // включение\выключение плунжеров HP0
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ie) {
                                    // do nothing
                                }
                                // Valve number -1 stops both plungers, 0 starts both, 1 or 2
                                // starts one; any other value sends no plunger command.
                                if (errors.length() == 0 && data.getValveNo() == -1) {
                                    if (!controller.stopBothPlungers()) {
                                        errors.append("Не удалось отключить оба клапана HP0!");
                                    }
                                } else if (errors.length() == 0 && data.getValveNo() == 0) {
                                    if (!controller.startBothPlungers()) {
                                        errors.append("Не удалось включить оба клапана HP0!");
                                    }
                                } else if (errors.length() == 0 && data.getValveNo() == 1) {
                                    if (!controller.startFirstPlunger()) {
                                        errors.append("Не удалось активировать первый клапан!");
                                    }
                                } else if (errors.length() == 0 && data.getValveNo() == 2) {
                                    if (!controller.startSecondPlunger()) {
                                        errors.append("Не удалось активировать второй клапан!");
                                    }
                                }
                                // импульсы управления для HP0
                                if (errors.length() == 0 && !controller.startPulses()) {
                                    errors.append("Не удалось включить импульсы управления для НАСОСА HP0!");
                                }
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ie) {
                                    // do nothing
                                }
                                // режим управления давлением
                                if (errors.length() == 0 && !controller.setPressureControlMode(2)) {
                                    errors.append("Не удалось установить режим управления давлением!");
                                }
                                // выдача заданного давления
                                try {
                                    Thread.sleep(20L);
                                } catch (InterruptedException ie) {
                                    // do nothing
                                }
                                if (errors.length() == 0) {
                                    // A missing pressure becomes 0.
                                    final int pressure = data.getPressure() == null ? 0 : data.getPressure();
                                    if (!controller.sendPressure(pressure)) {
                                        errors.append("Не удалось установить давление!");
                                    }
                                }
                            } else if (pumpType == 2) {
                                // выдача заданного давления
                                if (errors.length() == 0) {
                                    final int pressure = data.getPressure() == null ? 0 : data.getPressure();
                                    if (!controller.sendPressure(pressure)) {
                                        errors.append("Не удалось установить давление!");
                                    }
                                }
                                if (errors.length() == 0) {
                                    final int dmv1 = data.getDmv1() == null ? 0 : data.getDmv1();
                                    final int dmv2 = data.getDmv2() == null ? 0 : data.getDmv2();
                                    // DMV values are inverted into output levels: dmv1 30 and dmv2
                                    // 40 ramp the outputs to 70 and 60 in steps of 2 from their
                                    // current levels.
                                    rampOutputs(100 - dmv1, 100 - dmv2);
                                }
                            } else {
                                // Pump types 1 and 3 land here: pressure, EAV duty, ZME frequency
                                // and then ZME current are set in that order.
                                if (errors.length() == 0) {
                                    final int pressure = data.getPressure() == null ? 0 : data.getPressure();
                                    if (pumpType != 2) {
                                        if (!controller.sendPressure(pressure)) {
                                            errors.append("Не удалось установить давление!");
                                        }
                                    }
                                }

                                {
                                    if (errors.length() == 0) {
                                        try {
                                            Thread.sleep(20L);
                                        } catch (InterruptedException ie) {
                                            // do nothing
                                        }
                                        // An EAV value of 1 drives the section valve at full duty
                                        // (255); any other value, including null, sets it to 0.
                                        if (data.getEav() != null && data.getEav() == 1) {
                                            if (errors.length() == 0 && !controller.setDutyEav(percentToByte(100))) {
                                                errors.append("Не удалось задействовать клапан отключения секции!");
                                            }
                                        } else {
                                            if (errors.length() == 0 && !controller.setDutyEav(percentToByte(0))) {
                                                errors.append("Не удалось выключить клапан отключения секции!");
                                            }
                                        }
                                    }
                                    //Частота ZME
                                    if (errors.length() == 0 && data.getFrequency() != null && data.getFrequency() > 0) {
                                        try {
                                            Thread.sleep(20L);
                                        } catch (InterruptedException ie) {
                                            // do nothing
                                        }
                                        if (!controller.sendFrequencyZme(data.getFrequency())) {
                                            errors.append("Не удалось установить частоту ZME!");
                                        }
                                    }
                                    if (errors.length() == 0 && data.getAmperage() != null) {
                                        // Amperage is passed in hundredths: 1.25 becomes 125 for
                                        // regulatePressure.
                                        final int value = (int) NumberUtil.round(data.getAmperage() * 100.0, 0);
                                        regulatePressure(value);
                                    }
                                }
                            }
                            // Sensors are polled for 5 s so readings settle before measurement
                            // starts.
                            final long threshold = System.currentTimeMillis() + 5_000L;
                            while (errors.length() == 0 && threshold > System.currentTimeMillis()) {
                                try {
                                    Thread.sleep(100L);
                                } catch (InterruptedException ie) {
                                    // do nothing
                                }
                                readSensors();
                            }
                            // labels needs at least two entries; a shorter array throws here, the
                            // exception is only logged, and the results stay unset without failing
                            // the run.
                            try {
                                labels[0].setEnabled(true);
                                labels[1].setEnabled(true);
                                // Results start at 0.0 so the table shows a value while the flow
                                // test runs.
                                data.setResult1(0.0);
                                data.setResult2(0.0);
                            } catch (Exception e) {
                                LOG.error("", e);
                            }
                            if (errors.length() == 0) {
                                runFlowTest(data);
                            }
                            // Reset after the flow test so the next row starts counting from zero.
                            stableCount = 0;
                            // сброс давления, если следующий выбранный тест требует большего давления
                            boolean below = false;
                            for (int i = PumpTest.data.indexOf(data) + 1; i < PumpTest.data.size(); i++) {
                                if (PumpTest.data.get(i).isSelected()) {
                                    if ((data.getPressure() == null ? 0 : data.getPressure()) < (PumpTest.data.get(i).getPressure() == null ? 0 : PumpTest.data.get(i).getPressure())) {
                                        below = true;
                                    }
                                    break;
                                }
                            }
                            if (below && errors.length() == 0) {
                                if (!controller.sendPressure(0)) {
                                    errors.append("Не удалось установить давление!");
                                }
                            }
                            // Per-type outputs go back to idle between rows: HP0 pulses stop, CP2
                            // ramps back to 95/95, and types 1 and 3 return EAV to 90 percent.
                            if (pumpType == 0) {
                                controller.stopControlPulses();
                            }
                            if (pumpType == 2) {
                                rampOutputs(95, 95);
                            }
                            if (pumpType == 1 || pumpType == 3) {
                                controller.setDutyEav(percentToByte(90));
                                controller.sendAmperageEav();
                            }
                            data.setWorking(false);
                        } else {
                            break testSteps;
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.error("", e);
            // Any runtime exception ends the run with this generic message; its details go only to
            // the log.
            errors.append("Непредвиденная ошибка интерфейса!");
        } finally {
            // Cleanup runs after success, failure or exception; command results here are not
            // checked, so each step is attempted even when earlier ones fail.
            for (PumpTest test : PumpTest.data) {
                test.setWorking(false);
            }
            tableModel.fireTableDataChanged();
            if (pumpType == 0) {
                controller.stopControlPulses();
            }
            if (pumpType == 1 || pumpType == 3) {
                controller.setDutyEav(percentToByte(90));
                controller.sendAmperageEav();
                controller.sendFrequencyZme(180);
                controller.setDutyZme(0);
                controller.sendAmperageZme(0);
            }
            controller.setDutyDrv(0);
            controller.setPressureControlMode(2);
            controller.sendPressure(0);
            if (engineControl) {
                // The current register is read into controller.cycles so the ramp starts from the
                // live value.
                controller.requestEngineRegisters();
                int cycles = controller.cycles;
                // плавное снижение регистра оборотов шагами по 5
                while (cycles > 5) {
                    cycles -= 5;
                    if (cycles > 0 && cycles < 255 && !controller.sendEngineRegister(cycles)) {
                        break;
                    }
                    try {
                        Thread.sleep(40L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                }
                controller.requestEngineStop();
                if (pumpType == 2) {
                    controller.sendDutyCp2(0, 0);
                    outputLevels[0] = 0;
                    outputLevels[0] = 0;
                }
            }
            if (engineControl && boost) {
                controller.disablePump();
            }
            // Each stored EAV, ZME and DRV duty, frequency and amperage value and the engine speed
            // are set to 0, and HP0 speed listeners are told 0.
            controller.setDutyEAV(0.0d);
            controller.setDutyZME(0.0d);
            controller.setFrequencyDRV(0);
            controller.setFrequencyZME(0);
            controller.setFrequencyEAV(0);
            controller.setAmperageDRV(0.0d);
            controller.setAmperageZME(0.0d);
            controller.setAmperageEAV(0.0d);
            controller.setSpeedEngine(0);
            controller.fireSpeedEngineHP0(0);
            valves.setFirstValve(false);
            valves.setSecondValve(false);
            for (final JLabel label : labels) {
                label.setBackground(Color.BLUE.brighter());
            }
            // Marks the end of the run with 0 as the third argument.
            ConfigStore.recordEvent(2, "PUMP " + pump.getName(), 0, pump.getID(), 1, "", 1, 1);
        }
        return null;
    }

    @Override
    protected void done() {
        // Example: a delay of 3_723_456 ms formats as 01:02:03.456.
        final long delay = System.currentTimeMillis() - startTime;
        String time = String.format("%02d:%02d:%02d.%03d", delay / 3_600_000, delay / 60_000 % 60, delay / 1_000 % 60, delay % 1_000);
        LOG.warn("DONE {}", time);
        progressBar.setString("");
        progressBar.setIndeterminate(false);
        // Clears the suspended flag that waitForPumpIdle may have set.
        controller.setSuspended(false);
        if (errors.length() > 0) {
            // All collected messages appear in one bold, centred HTML dialog, otherwise a
            // completion message; the dialog blocks the event thread until dismissed, so the start
            // button is enabled only after that.
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", errors.toString()), "Тестирование помпы:" + time, JOptionPane.ERROR_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(null, String.format("<html><center><b>%s</b></center></html>", "Тестирование завершено!"), "Тестирование помпы:" + time, JOptionPane.INFORMATION_MESSAGE);
        }
        for (final JLabel label : labels) {
            label.setBackground(Color.BLUE.brighter());
        }
        startButton.setEnabled(true);
        LOG.warn("DONE");
        super.done();
    }

    /**
     * Returns at once when the controller is not paused; otherwise marks it suspended and polls
     * every 10 ms. The suspended flag stays set until done() clears it.
     */
    private void waitForPumpIdle() {
        while (controller.paused) {
            controller.setSuspended(true);
            try {
                Thread.sleep(10L);
            } catch (InterruptedException ie) {
                // do nothing
            }
        }
    }

    /**
     * Measures one row. It waits up to 60 s for three in-window pressure readings, then connects
     * meter 1 and meter 2 in turn for up to 30 s each, writing scaled pulse counts to Result1 and
     * Result2. After the loop it recomputes results from the last readings and reads the pressure
     * diagram if requested; a pressure timeout is reported only after that work. It returns true
     * on every path, so the outcome is in errors.
     */
    private boolean runFlowTest(final PumpTest data) {
        int speedCalibrated = 0;
        LOG.info("Запущено {} ...", data.getName());
        // обнуление счетчика
        for (int meter = 1; meter <= 2; meter++) {
            controller.setMeterID(meter);
            controller.setMeterPulse(0);
            controller.setMeterTime(0.0d);
        }
        controller.setMeterID(0);

        // thresholdToConnect bounds the wait for stable pressure, thresholdToStop ends the loop
        // 120 s after the last in-window reading, and thresholdToRestart is the per-meter
        // deadline, with 0 meaning no meter is active.
        long thresholdToConnect = System.currentTimeMillis() + 60_000L;
        long thresholdToStop = System.currentTimeMillis() + 120_000L;
        long thresholdToRestart = 0L;
        double meterPulse1 = 0.0d;
        double meterFlow1 = 0.0d;
        double meterPulse2 = 0.0d;
        double meterFlow2 = 0.0d;
        int meter = 0;
        stableCount = 0;
        chart.clear();
        do {
            readSensors();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            // HP0 also needs its angle times read on each pass.
            if (pumpType == 0) {
                // запрос углов HP0
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                controller.requestAngle1Time();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                controller.requestAngleTime();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }
            double pressure = (data.getPressure() == null ? 0.0d : data.getPressure());
            // A zero target pressure skips the stability wait.
            if (pressure == 0.0) {
                stableCount = 3;
            }
            if (stableCount < 3) {
                if (System.currentTimeMillis() > thresholdToConnect) {
                    break;
                }
                if ((data.getPressure() == null ? 0 : data.getPressure()) > 0) {
                    // For a positive pressure the first valve opens and the second stays closed
                    // while waiting.
                    valves.setFirstValve(true);
                    valves.setSecondValve(false);
                }
                // Window example: pressure 500 accepts 450 to 550; below 110, for example 100, the
                // upper bound rises to 1800, accepting 50 to 1800.
                double minPressure = pressure - 50.0d;
                double maxPressure = pressure < 110.0d ? 1_800.0d : pressure + 50.0d;
                double realPressure = controller.realPressure;
                if (realPressure >= minPressure && realPressure <= maxPressure) {
                    stableCount++;
                    // Each in-window reading pushes the stop deadline 120 s further away.
                    thresholdToStop = System.currentTimeMillis() + 120_000L;
                }
            }
            if (System.currentTimeMillis() >= thresholdToStop) {
                break;
            }
            if (stableCount >= 3) {
                // Speed is calibrated once per call after pressure is stable; doInBackground had
                // calibrated it before pressure was set.
                if (errors.length() == 0 && speedCalibrated == 0) {
                    final int speed = data.getSpeed() == null ? 0 : data.getSpeed();
                    calibrateSpeed(speed);
                    speedCalibrated = 1;
                }
                valves.setSecondValve(true);
                // With no active meter the next one is taken: 1, then 2, and a third advance ends
                // the loop. Each connect clears the chart and meter counters and allows 30 s.
                if (thresholdToRestart == 0L) {
                    if (++meter > 2) {
                        break;
                    }
                    try {
                        Thread.sleep(100L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    chart.clear();
                    controller.setMeterPulse(0);
                    controller.setMeterTime(0.0d);
                    controller.connectMeter(meter);
                    controller.connectMeter(10);
                    thresholdToRestart = System.currentTimeMillis() + 30_000L;
                }
                LOG.info("ожидание завершения {} ...", data.getName());
                controller.requestMeterPulse();
                controller.requestMeterTime();
                // One retry when flow is not positive or the pulse count is 0 or above 0x1999.
                if (controller.flow <= 0.0d || controller.meterPulse <= 0 || controller.meterPulse > 0x0000_1999) {
                    LOG.info("Повторный замер");
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.requestMeterPulse();
                    controller.requestMeterTime();
                }
                // The active meter's latest reading is kept for the final result after the loop.
                if (meter == 1) {
                    meterPulse1 = controller.meterPulse;
                    meterFlow1 = controller.flow;
                } else if (meter == 2) {
                    meterPulse2 = controller.meterPulse;
                    meterFlow2 = controller.flow;
                }
                // When the 30 s expire the meter is released, and the next pass advances to the
                // following meter.
                if (System.currentTimeMillis() >= thresholdToRestart) {
                    thresholdToRestart = 0L;
                    if (meter > 2) {
                        break;
                    }
                }
                // Readings with flow at or below 3 are not used. Result example: meterPulse 20,
                // coefficient 0.01 and flow 12 give 20 × 0.01 / 12 × 3600 = 60.0.
                if (controller.flow > 3.0d) {
                    if (meter == 1) {
                        data.setResult1(NumberUtil.round(controller.meterPulse * railCoeff / controller.flow * 60 * 60, 1));
                        // Each of these ends the current meter early by clearing
                        // thresholdToRestart: scaled pulses above 0.1, or flow above 30 when the
                        // row sets a quantity, or above 20 when it does not.
                        if (controller.meterPulse * railCoeff > 0.1d) {
                            thresholdToRestart = 0L;
                        }
                        if (data.getQuantRail() != null && data.getQuantRail() != 0.0d) {
                            if (controller.flow > 30.0d) {
                                thresholdToRestart = 0L;
                            }
                        } else if (controller.flow > 20.0d) {
                            thresholdToRestart = 0L;
                        }
                    }
                    if (meter == 2) {
                        data.setResult2(NumberUtil.round(controller.meterPulse * pumpCoeff / controller.flow * 60 * 60, 1));
                        if (controller.meterPulse * pumpCoeff > 0.1d) {
                            thresholdToRestart = 0L;
                        }
                        if (data.getQuantPump() != null && data.getQuantPump() != 0.0d) {
                            if (controller.flow > 30.0d) {
                                thresholdToRestart = 0L;
                            }
                        } else {
                            if (controller.flow > 20.0d) {
                                thresholdToRestart = 0L;
                            }
                            // For meter 2 with no pump quantity, flow above 5 with no pulses also
                            // ends the meter.
                            if (controller.flow > 5.0d && controller.meterPulse == 0) {
                                thresholdToRestart = 0L;
                            }
                        }
                    }
                }
                tableModel.fireTableDataChanged();
                table.repaint();
                try {
                    // Half-second pause between meter polls.
                    Thread.sleep(500L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
            }
        } while (errors.length() == 0);

        if (errors.length() == 0) {
            LOG.info("Завершено {} ...", data.getName());

            waitForPumpIdle();

            // Results are recomputed from the last stored readings; a meter that never had
            // positive flow keeps the value set during the loop.
            if (meterFlow1 > 0) {
                data.setResult1(NumberUtil.round(meterPulse1 * railCoeff / meterFlow1 * 60 * 60, 1));
            }
            if (meterFlow2 > 0) {
                data.setResult2(NumberUtil.round(meterPulse2 * pumpCoeff / meterFlow2 * 60 * 60, 1));
            }

            tableModel.fireTableDataChanged();
            if (recordDiagram) {
                chart.clear();
                LOG.info("Сбор данных для диаграммы {} ...", data.getName());
                // Example: channel 3 sets frequency 83; the mask keeps the value within one byte.
                controller.setPressureChartFrequency((80 + channel) & 0x00FF);
                // Ranges 0 to 7 map to consecutive codes 0x40 to 0x47; any other value uses 0x4A.
                int level = switch (this.pressureRange) {
                    case 0 -> 0x0040;
                    case 1 -> 0x0041;
                    case 2 -> 0x0042;
                    case 3 -> 0x0043;
                    case 4 -> 0x0044;
                    case 5 -> 0x0045;
                    case 6 -> 0x0046;
                    case 7 -> 0x0047;
                    default -> 0x004A;
                };
                controller.setPressureChartLevel(level);
                if (controller.startPressureChart()) {
                    // Range 0 means the level is read back from the controller, and that value
                    // then selects the conversion formula below.
                    if (this.pressureRange == 0) {
                        controller.checkPressureLevel();
                        this.pressureRange = controller.chartPressureLevel;
                    }
                    int index = 0;
                    // Reads 0x32 (50) sections; samples of section 50 advance index but are not
                    // plotted.
                    for (int i = 1; i <= 0x32; i++) {
                        controller.checkPressureSection(i & 0xFF);
                        int[] section = controller.pressureChart;
                        LOG.info("Принято {}", java.util.Arrays.toString(section));
                        for (final int val : section) {
                            index++;
                            if (i != 50) {
                                // Range 0 example: val 1000 gives (1024 − 1000) × 2.25 = 54.0.
                                // Otherwise v = val + (range − 1) × 128 and the value is (v − 100)
                                // × 2 + v / 4; range 2 with val 50 gives v 178 and 156 + 44.5 =
                                // 200.5.
                                final double value = this.pressureRange == 0
                                    ? (0x0400 - val) * 2.25D
                                    : ((val + ((this.pressureRange - 1) << 7)) - 100.0D) * 2.0D + (val + ((this.pressureRange - 1) << 7)) / 4.0D;
                                // Samples are added at their running index, and the value axis
                                // follows the min and max so far with 1 unit of padding; from 200
                                // samples on, the domain view is held at 100 to 200.
                                this.chart.values.add(index, value);
                                this.chart.minValue = Math.min(this.chart.minValue, value);
                                this.chart.maxValue = Math.max(this.chart.maxValue, value);
                                this.chart.rangeAxis.setRange(this.chart.minValue - 1.0D, this.chart.maxValue + 1.0D);
                                if (index >= 200) {
                                    this.chart.domainAxis.setRange(100.0D, 200.0D);
                                }
                            }
                        }
                        LOG.info("Загружено {} байт", index);
                        try {
                            Thread.sleep(20L);
                        } catch (InterruptedException ie) {
                            // do nothing
                        }
                    }
                }
            }
        }
        // Also reached after the 60 s connect timeout, so any results and diagram already gathered
        // stay alongside this error.
        if (errors.length() == 0 && stableCount < 3) {
            errors.append("Превышено время ожидания стабилизации давления!");
        }
        return true;
    }

    /**
     * Scales a percentage to 0–255: 100 gives 255, 0 gives 0, and other values are rounded by
     * NumberUtil.round.
     */
    private static int percentToByte(double value) {
        return (int) NumberUtil.round(value / 100.0D * 255.0D, 0);
    }

    /**
     * Moves both CP2 outputs from outputLevels toward the targets in steps of at most 2 and sends
     * each pair without delay. Example: from 95/95 to 70/60 the HP output reaches 70 after 13
     * steps while ZME goes on to 60 in 18. Any send failure stops the loop. EAV is set to 100
     * minus the ZME level, and ZME to 100 minus the HP level.
     */
    private void rampOutputs(int HP_OUT, int ZME_OUT) {
        int CP_HP = outputLevels[0];
        int CP_ZME = outputLevels[1];
        while (errors.length() == 0 && (CP_HP != HP_OUT || CP_ZME != ZME_OUT)) {
            if (CP_HP < HP_OUT) {
                CP_HP = Math.min(CP_HP + 2, HP_OUT);
            }
            if (CP_HP > HP_OUT) {
                CP_HP = CP_HP - 2;
                CP_HP = Math.max(CP_HP, HP_OUT);
            }
            if (CP_ZME < ZME_OUT) {
                CP_ZME = Math.min(CP_ZME + 2, ZME_OUT);
            }
            if (CP_ZME > ZME_OUT) {
                CP_ZME = CP_ZME - 2;
                CP_ZME = Math.max(CP_ZME, ZME_OUT);
            }
            if (!controller.sendDutyCp2(CP_HP, CP_ZME)) {
                errors.append("Не удалось установить скважность CP2!");
            }
            // outputLevels is updated after every step, so a ramp cut short by an error leaves it
            // at the last level sent.
            outputLevels[0] = CP_HP;
            outputLevels[1] = CP_ZME;
            controller.setDutyEAV(100 - CP_ZME);
            controller.setDutyZME(100 - CP_HP);
        }
    }

    /**
     * Sends the ZME current in hundredths, then polls status and the averaged measured current
     * about every 60 ms for up to 5 s until they are within 5. Example: target 125 and measured
     * 118 differ by 7, so polling continues. Timing out adds no error.
     */
    private void regulatePressure(int amperage) {
        if (!controller.sendAmperageZme(amperage)) {
            errors.append("Не удалось установить ток на клапане регуляторе!");
        }
        controller.requestAmperageZme();
        int measuredAmperage = (int) (controller.getAverageAmperageZME() * 100.0D);
        long threshold = System.currentTimeMillis() + 5_000L;
        while (errors.length() == 0 && Math.abs(measuredAmperage - amperage) > 5 && threshold > System.currentTimeMillis()) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.requestStatus();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.requestAmperageZme();
            measuredAmperage = (int) (controller.getAverageAmperageZME() * 100.0D);
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.checkDutyZme();
        }
    }

    // Обороты двигателя
    private Map<Integer, Integer> speedRegister = new TreeMap<>();

    /**
     * Stores pairs as speed-register joined by semicolons: {1000=40, 1500=55} becomes
     * "1000-40;1500-55". The trailing separator is removed, and an empty map stores an empty
     * string.
     */
    private static void saveSpeedRegister(final String key, final Map<Integer, Integer> values) {
        final StringBuilder buf = new StringBuilder();
        for (final Map.Entry<Integer, Integer> item : values.entrySet()) {
            buf.append(item.getKey());
            buf.append("-");
            buf.append(item.getValue());
            buf.append(";");
        }
        if (buf.length() > 0) {
            buf.setLength(buf.length() - 1);
        }
        LOG.info("SpeedRegister {}", buf.toString());
        ConfigStore.set(key, buf.toString());
    }

    /**
     * Brings engine speed within 10 of the target by changing the engine register. It first jumps
     * to a register taken from the stored table, then steps the register while reading speed, then
     * records the pair reached and saves the table. It does nothing when engine control is off,
     * and sends no register while measured speed reads 0.
     */
    private void calibrateSpeed(final int speed) {
        if (!engineControl) {
            return;
        }
        String preference = "SPEED_REGISTER_PUMP";
        if (speedRegister != null && !speedRegister.isEmpty()) {
            speedRegister.clear();
        }

        // Entries with speed up to 50 or register up to 10 are dropped, and malformed entries are
        // skipped without error.
        final String serialized = ConfigStore.get(preference);
        if (serialized != null && !serialized.isEmpty()) {
            final String[] items = serialized.split(";");
            for (final String item : items) {
                final String[] values = item.split("-");
                try {
                    final Integer sp = Integer.valueOf(values[0]);
                    final Integer reg = Integer.valueOf(values[1]);
                    if (sp > 50 && reg > 10) {
                        speedRegister.put(sp, reg);
                    }
                } catch (final Exception e) {
                    // do nothing
                }
            }
        }
        controller.requestEngineSpeed();
        controller.requestEngineRegisters();
        // A speed of 0 is read again up to 10 times; a reading more than 2000 from the previous
        // one is requested once more.
        int speedS = controller.engineSpeed;
        int cycles = controller.cycles;
        for (int i = 0; i < 10 && speedS == 0; i++) {
            controller.requestEngineSpeed();
            if (Math.abs(controller.engineSpeed - speedS) > 2000) {
                controller.requestEngineSpeed();
            }
            speedS = controller.engineSpeed;
        }
        // A start register comes from the table only when the target is more than 100 above the
        // current speed; otherwise the current register is sent again.
        if (Math.abs(speedS - speed) > 100 && speed > speedS) {
            int register = 0;
            for (final Map.Entry<Integer, Integer> item : speedRegister.entrySet()) {
                // Scans in ascending speed, accepting entries with speed up to target + 10 whose
                // register lies within half of the previous pick; the first match is taken as is.
                // Example: table {800=30, 1200=45, 2000=90} with target 1500 picks 30, then 45,
                // and skips 2000. A pick below 10 is raised to 10.
                if (item.getKey() <= speed + 10 && (register == 0 || ((register + register / 2) >= item.getValue() && (register - register / 2) <= item.getValue()))) {
                    register = item.getValue();
                }
            }
            cycles = register;
            if (register < 10) {
                cycles = 10;
            }
        }
        // A register of 1–254 is sent only while speed is nonzero, followed by 5 s of status,
        // register and speed polling so the engine settles.
        if (speedS > 0 && cycles > 0 && cycles < 255) {
            if (!controller.sendEngineRegister(cycles)) {
                errors.append("Не удалось установить регистр оборотов ТНВД!");
            }
            long threshold = System.currentTimeMillis() + 5_000L;
            while (threshold >= System.currentTimeMillis()) {
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                controller.requestStatus();
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                controller.requestEngineRegisters();
                cycles = controller.cycles;
                try {
                    Thread.sleep(20L);
                } catch (InterruptedException ie) {
                    // do nothing
                }
                controller.requestEngineSpeed();
                if (Math.abs(controller.engineSpeed - speedS) > 2000) {
                    controller.requestEngineSpeed();
                }
                speedS = controller.engineSpeed;
                for (int i = 0; i < 10 && speedS == 0; i++) {
                    controller.requestEngineSpeed();
                    if (Math.abs(controller.engineSpeed - speedS) > 2000) {
                        controller.requestEngineSpeed();
                    }
                    speedS = controller.engineSpeed;
                }
            }
        }
        int iter = 0;
        LinkedList<Integer> cycleList = new LinkedList<>();
        // Fine adjustment runs at most 500 passes and ends once speed is within ±10 of target,
        // speed reads 0, or an error occurs.
        while (errors.length() == 0 && speedS > 0 && iter < 500 && (speed - 10 > speedS || speedS > speed + 10)) {
            boolean contains = false;
            iter++;
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.requestEngineSpeed();
            if (Math.abs(controller.engineSpeed - speedS) > 2000) {
                controller.requestEngineSpeed();
            }
            speedS = controller.engineSpeed;
            for (int i = 0; i < 10 && speedS == 0; i++) {
                controller.requestEngineSpeed();
                if (Math.abs(controller.engineSpeed - speedS) > 2000) {
                    controller.requestEngineSpeed();
                }
                speedS = controller.engineSpeed;
            }
            int step = 1;
            // Step size shrinks with distance: 1000 or more away steps 50, 500 steps 25, 100 steps
            // 10, 50 steps 5, and closer steps 1.
            if (Math.abs(speedS - speed) >= 1000) {
                step = 50;
            } else if (Math.abs(speedS - speed) >= 500) {
                step = 25;
            } else if (Math.abs(speedS - speed) >= 100) {
                step = 10;
            } else if (Math.abs(speedS - speed) >= 50) {
                step = 5;
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            if (!controller.requestEngineRegisters()) {
                errors.append("Не удалось запросить регистр оборотов ТНВД!");
                break;
            }
            cycles = controller.cycles;
            if (speed > speedS) {
                cycles += step;
            }
            if (speed < speedS) {
                cycles -= step;
            }
            if (speedS > 0 && cycles > 0 && cycles < 255) {
                if (!controller.sendEngineRegister(cycles)) {
                    errors.append("Не удалось установить регистр оборотов ТНВД!");
                    break;
                }
                // Waits 120000 / target ms, or / current speed when the target is 0; target 1500
                // waits 80 ms. speedS is positive here, so the divisor is never 0.
                long threshold = System.currentTimeMillis() + 120_000 / (speed > 0 ? speed : speedS);
                // cycleList holds registers sent while speed was above target; sending one of them
                // again means the search is oscillating, so the loop ends after this wait.
                for (final Integer listed : cycleList) {
                    if (listed == cycles) {
                        contains = true;
                        break;
                    }
                }
                while (threshold >= System.currentTimeMillis()) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.requestStatus();
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.requestEngineSpeed();
                }
                if (contains) {
                    break;
                }
                if (speed < speedS) {
                    cycleList.add(cycles);
                }
                // One more second of polling lets speed settle; the pair is recorded only when the
                // register is 11–254 and speed is within 100 of the target.
                threshold = System.currentTimeMillis() + 1_000;
                while (threshold >= System.currentTimeMillis()) {
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.requestStatus();
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.requestEngineSpeed();
                    try {
                        Thread.sleep(20L);
                    } catch (InterruptedException ie) {
                        // do nothing
                    }
                    controller.requestEngineRegisters();
                    cycles = controller.cycles;
                    controller.requestEngineSpeed();
                    if (Math.abs(controller.engineSpeed - speedS) > 2000) {
                        controller.requestEngineSpeed();
                    }
                    speedS = controller.engineSpeed;
                    for (int i = 0; i < 10 && speedS == 0; i++) {
                        controller.requestEngineSpeed();
                        if (Math.abs(controller.engineSpeed - speedS) > 2000) {
                            controller.requestEngineSpeed();
                        }
                        speedS = controller.engineSpeed;
                    }
                }
                if (cycles > 10 && cycles < 255 && Math.abs(speedS - speed) < 100) {
                    speedRegister.put(speedS, cycles);
                }
            }
            if (contains) {
                break;
            }
        }
        // The final reading is recorded; then entries with a register below 10, or with the
        // current register at a speed more than 10 away, are removed one per scan until none
        // remain, and the table is saved.
        if (errors.length() == 0) {
            controller.requestEngineSpeed();
            controller.requestEngineRegisters();
            cycles = controller.cycles;
            speedS = controller.engineSpeed;
            for (int i = 0; i < 10 && speedS == 0; i++) {
                controller.requestEngineSpeed();
                speedS = controller.engineSpeed;
            }
            if (cycles > 10 && speedS > 50) {
                speedRegister.put(speedS, cycles);
            }
            Integer staleSpeed;
            do {
                staleSpeed = null;
                for (final Map.Entry<Integer, Integer> item : speedRegister.entrySet()) {
                    if (item.getValue() < 10) {
                        staleSpeed = item.getKey();
                        break;
                    }
                    if (item.getValue() == cycles && Math.abs(item.getKey() - speedS) > 10) {
                        staleSpeed = item.getKey();
                        break;
                    }
                }
                if (staleSpeed != null) {
                    speedRegister.remove(staleSpeed);
                }
            } while (staleSpeed != null);
            saveSpeedRegister(preference, speedRegister);
        }
    }

    /**
     * Polls bench state in a fixed order with 20 ms gaps: status, meter temperature, EAV/ZME
     * values for types 1 and 3, engine speed, HP0 speed, injector 1 temperature and meter
     * temperature again. Sleeps alone take about 120 ms, or 240 ms for types 1 and 3, plus
     * response time.
     */
    private void readSensors() {
        try {
            Thread.sleep(20L);
        } catch (InterruptedException ie) {
            // do nothing
        }
        controller.requestStatus();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException ie) {
            // do nothing
        }
        controller.checkMeterTemperature();
        if (pumpType == 1 || pumpType == 3) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.checkDutyEav();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.checkDutyZme();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.requestFrequencyEav();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.requestFrequencyZme();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }

            controller.requestAmperageEav();
            try {
                Thread.sleep(20L);
            } catch (InterruptedException ie) {
                // do nothing
            }
            controller.requestAmperageZme();
        }
        try {
            Thread.sleep(20L);
        } catch (InterruptedException ie) {
            // do nothing
        }
        controller.requestEngineSpeed();
        if (pumpType == 0) {
            // For HP0 the speed request goes straight through controller.sender, up to
            // controller.retryCount times. enabled2 is cleared first, and the loop stops after the
            // first attempt that leaves it true; each failed attempt reports speed 0 through
            // fireSpeedEngineHP0.
            controller.enabled2 = false;
            for (int i = 0; i < controller.retryCount; i++) {
                if (controller.startCommand("checkSpeedEngineHP0")) {
                    if (controller.sender.send(new int[]{0x57, 0xB3})) {
                        CommandSender2.LOG.info("Отправлено запрос оборотов двигателя ...");
                        controller.awaitResponse("checkSpeedEngineHP0");
                        if (!controller.enabled2) {
                            CommandSender2.LOG.error("Не удалось отправить запрос оборотов двигателя ...");
                        }
                    } else {
                        CommandSender2.LOG.error("Не удалось отправить запрос оборотов двигателя ...");
                    }
                } else {
                    CommandSender2.LOG.error("Не удалось отправить запрос оборотов двигателя, система занята обработкой другой команды ...");
                }
                if (controller.enabled2) {
                    break;
                }
                controller.fireSpeedEngineHP0(0);
            }
        }
        try {
            Thread.sleep(20L);
        } catch (InterruptedException ie) {
            // do nothing
        }
        controller.requestInjector1Temperature();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException ie) {
            // do nothing
        }
        controller.checkMeterTemperature();
        try {
            Thread.sleep(20L);
        } catch (InterruptedException ie) {
            // do nothing
        }
    }
}
