/*
 * Runs the pump bench window. A static CommandSender2 is shared by the start-up setup, the
 * polling, the listener and the test worker. A 500 ms timer starts a new thread for poll(), which
 * sends reading requests, and the bench's answers come back as property changes that
 * ControllerListener writes into gauges and labels. Choosing a pump reloads the static
 * PumpTest.data list, and PumpTypeAction swaps in the table model and panel set for HP0, CP2 or
 * other pumps by the pump's name. The start button builds a PumpTestWorker from the current
 * options, and poll() treats a disabled start button as a running test.
 */
package ui.pump;

import app.injector.CommandSender2;
import config.ConfigStore;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import javax.swing.*;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import ui.NumberUtil;
import ui.gaure.Gauge;
import ui.gaure.ValveSwitch;

/** The pump bench window: live gauges of the bench, the chosen pump's tests and their run. */
public class FrMainPump extends JFrame {
    /**
     * Static so that BenchSetup and ControllerListener can reach it; it is assigned in the
     * constructor, so a second window would replace it.
     */
    static CommandSender2 controller;
    /**
     * Made one-shot by PumpTypeAction; poll() restarts it at the end of each round, so the next
     * round begins 500 ms after the previous one ends.
     */
    Timer refreshTimer;
    /**
     * Pumps are loaded once; the list must not be empty, since the constructor selects index 0.
     */
    JComboBox<Pump> pumpTypeCombo = new JComboBox<>(Pump.load().toArray(new Pump[0]));
    JTable testTable = new JTable();
    /**
     * Built once per pump family and swapped in by PumpTypeAction; each has the seven fixed
     * columns plus these four parameters, 11 in all.
     */
    TableModel hp0TableModel = tableModel("Обороты", "Давление", "Угол", "Клапан"),
            cp2TableModel = tableModel("Обороты", "Давление", "DMV1", "DMV2"),
            defaultTableModel = tableModel("Обороты", "Давление", "Частота ZME", "Ток ZME");
    JList<PumpTest> testList = new JList<>();
    Component tablePane = new JScrollPane(testTable);
    /**
     * Panel groups that PumpTypeAction shows or hides by pump family.
     */
    JPanel standardControls, standardGauges, hp0Controls, standardDutyPanel, standardAmperagePanel, hp0DutyPanel, cp2Controls;
    JCheckBox portCheck = new JCheckBox("Порт"), standCheck = new JCheckBox("Стенд");
    /**
     * When true, the injector temperature gauge shows 0 instead of the bench reading.
     */
    boolean hideInjectorTemperature;
    JLabel speedLabel = new JLabel("0"), dutyEavLabel = new JLabel(), dutyZmeLabel = new JLabel(), dutyZmeExtraLabel = new JLabel(),
            frequencyZmeLabel = new JLabel(), amperageEavLabel = new JLabel(), amperageZmeLabel = new JLabel(),
            speedHp0Label = new JLabel("0"), railFlowLabel = new JLabel(), pumpFlowLabel = new JLabel(), lastErrorLabel = new JLabel();
    Gauge pressureGauge = new Gauge("Давление", "bar", 2000), tankGauge = new Gauge("Бак", "°C", 100),
            meterTemperatureGauge = new Gauge("Расходомер", "°C", 100), injectorTemperatureGauge = new Gauge("Форсунка", "°C", 100),
            powerGauge = new Gauge("Мощность", "kW", 50);
    /**
     * Duty of the DRV output on a 0 to 1023 scale, set from the controller's field.
     */
    JProgressBar dutyDrvIndicator = new JProgressBar(0, 1023);
    JButton startButton = new JButton("Старт");
    JCheckBox recordCheck = new JCheckBox("Диаграмма"), eavCheck = new JCheckBox("EAV"), boostCheck = new JCheckBox("Подкачка");
    /**
     * The test gets rangeCombo's index as it is (0 for the first, automatic entry), channelCombo's
     * index plus 1 (1 to 4) and valveCombo's index minus 1 (-1 for the first entry up to 2).
     */
    JComboBox<String> rangeCombo = new JComboBox<>(new String[] {"Авто", "1", "2", "3", "4", "5", "6", "7"}),
            channelCombo = new JComboBox<>(new String[] {"1", "2", "3", "4"}),
            valveCombo = new JComboBox<>(new String[] {"Выкл.", "Оба", "Первый", "Второй"});
    ValveSwitch valves = new ValveSwitch();
    PressureChart chart = new PressureChart();
    JProgressBar progressBar = new JProgressBar();

    public FrMainPump() {
        super("Стенд ТНВД");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        progressBar.setStringPainted(true);
        // Index 1 is the default valve choice, passed to the worker as 0.
        valveCombo.setSelectedIndex(1);
        standardControls = panel("Секция", eavCheck);
        hp0Controls = panel("HP0", new JLabel("Клапан"), valveCombo, speedHp0Label);
        cp2Controls = panel("CP2 ZME", dutyZmeExtraLabel);
        standardDutyPanel = panel("Скважность EAV / ZME", dutyEavLabel, dutyZmeLabel);
        standardAmperagePanel = panel("Ток EAV / ZME, частота ZME", amperageEavLabel, amperageZmeLabel, frequencyZmeLabel);
        hp0DutyPanel = panel("DRV", dutyDrvIndicator);
        // Injector temperature and power gauges side by side in one slot; hidden for HP0 and CP2
        // pumps.
        standardGauges = new JPanel(new GridLayout(1, 0));
        standardGauges.add(injectorTemperatureGauge);
        standardGauges.add(powerGauge);
        JPanel gauges = new JPanel(new GridLayout(0, 1));
        // Four stacked slots of 210 px in the east column.
        for (JComponent c : new JComponent[] {pressureGauge, tankGauge, meterTemperatureGauge, standardGauges}) {
            c.setPreferredSize(new Dimension(210, 210));
            gauges.add(c);
        }
        JPanel top = panel(null, portCheck, standCheck, pumpTypeCombo, startButton, recordCheck, new JLabel("Диапазон"), rangeCombo,
                new JLabel("Канал"), channelCombo, boostCheck, standardControls, hp0Controls, progressBar);
        ScalePanel railScale = new ScalePanel(), pumpScale = new ScalePanel();
        railScale.setBorder(BorderFactory.createTitledBorder("Рейка"));
        pumpScale.setBorder(BorderFactory.createTitledBorder("Насос"));
        JPanel meters = new JPanel(new GridLayout(1, 0));
        meters.setPreferredSize(new Dimension(160, 0));
        meters.add(railScale);
        meters.add(pumpScale);
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(panel(null, panel("Обороты", speedLabel), standardDutyPanel, standardAmperagePanel, hp0DutyPanel, cp2Controls,
                panel("Q рейка", railFlowLabel), panel("Q насос", pumpFlowLabel), valves));
        bottom.add(lastErrorLabel, BorderLayout.SOUTH);
        JPanel center = new JPanel(new BorderLayout());
        center.add(tablePane);
        chart.setPreferredSize(new Dimension(600, 260));
        center.add(chart, BorderLayout.SOUTH);
        center.add(meters, BorderLayout.EAST);
        add(top, BorderLayout.NORTH);
        add(center);
        add(new JScrollPane(testList), BorderLayout.WEST);
        add(gauges, BorderLayout.EAST);
        add(bottom, BorderLayout.SOUTH);
        // One instance, reused by the combo listener on every pump change.
        PumpTypeAction typeAction = new PumpTypeAction(this);
        // Order matters: the test list is refilled for the pump's id before PumpTypeAction runs,
        // which reloads with -1 only when that list came out empty.
        pumpTypeCombo.addActionListener(e -> {
            PumpTest.reload(true, ((Pump) pumpTypeCombo.getSelectedItem()).getID());
            testList.setListData(PumpTest.data.toArray(new PumpTest[0]));
            typeAction.actionPerformed(e);
        });
        // A fresh worker per click, since a SwingWorker runs only once; every option is read at
        // the moment of the click.
        startButton.addActionListener(e -> new PumpTestWorker(controller, (Pump) pumpTypeCombo.getSelectedItem(),
                new JLabel[] {railFlowLabel, pumpFlowLabel}, valves, startButton, testTable, chart, recordCheck.isSelected(),
                rangeCombo.getSelectedIndex(), channelCombo.getSelectedIndex() + 1, valveCombo.getSelectedIndex() - 1,
                eavCheck.isSelected() ? 1 : 0, boostCheck.isSelected(), progressBar).execute());
        // Registering the start listener first is harmless because it reads the controller only on
        // a click; BenchSetup and the timer need it, so it is created before them.
        controller = new CommandSender2(ConfigStore.get("PORT"));
        controller.addPropertyChangeListener(new ControllerListener(this));
        // Bench preparation runs on its own thread so its pauses do not hold the event thread.
        new Thread(new BenchSetup()).start();
        // Each firing starts a new thread for poll(), keeping the port exchange off the event
        // thread.
        refreshTimer = new Timer(500, e -> new Thread(this::poll).start());
        // Selecting index 0 fires the combo listener for the first pump, which loads its tests,
        // sets the table model and panels, and makes the timer one-shot before it starts; the
        // timer must already exist because that listener uses it.
        pumpTypeCombo.setSelectedIndex(0);
        refreshTimer.start();
        setSize(1400, 900);
    }

    /** One round of bench readings for the gauges; while a test runs only the pressure it waits on (the worker reads the rest). */
    private void poll() {
        if (!startButton.isEnabled()) {
            controller.requestRealPressure();
        } else if (controller.refresh()) {
            controller.checkMeterTemperature();
            controller.requestEngineSpeed();
            controller.checkDutyDrv();
            controller.checkDutyEav();
            controller.checkDutyZme();
            controller.requestFrequencyZme();
            controller.requestAmperageEav();
            controller.requestAmperageZme();
            controller.requestMeterPulse();
            controller.requestMeterTime();
        }
        refreshTimer.restart();
    }

    /**
     * A FlowLayout panel holding the items; with a title it also gets an etched border and the
     * title as its first label.
     */
    private static JPanel panel(String title, JComponent... items) {
        JPanel p = new JPanel();
        if (title != null) {
            p.setBorder(BorderFactory.createEtchedBorder());
            p.add(new JLabel(title));
        }
        for (JComponent c : items) {
            p.add(c);
        }
        return p;
    }

    /** A table of PumpTest.data: №, tick, name, the given parameters, then the norms and results of rail and pump. */
    private static AbstractTableModel tableModel(String... parameters) {
        String[] columns = new String[parameters.length + 7];
        columns[0] = "№";
        columns[1] = "";
        columns[2] = "Тест";
        System.arraycopy(parameters, 0, columns, 3, parameters.length);
        System.arraycopy(new String[] {"Q рейка норма", "Q рейка", "Q насос норма", "Q насос"}, 0, columns, parameters.length + 3, 4);
        return new AbstractTableModel() {
            public int getRowCount() {
                return PumpTest.data.size();
            }

            public int getColumnCount() {
                return columns.length;
            }

            public String getColumnName(int column) {
                return columns[column];
            }

            // Tick column Boolean, name String, any header starting with Q or with the amperage
            // prefix Double, and every other column Integer, the number column included; so the
            // ZME amperage column is Double while the ZME frequency column is Integer.
            public Class<?> getColumnClass(int column) {
                return column == 1 ? Boolean.class : column == 2 ? String.class
                        : columns[column].startsWith("Q") || columns[column].startsWith("Ток") ? Double.class : Integer.class;
            }

            public boolean isCellEditable(int row, int column) {
                // Only the tick is editable, so setValueAt ignores the column.
                return column == 1;
            }

            public void setValueAt(Object value, int row, int column) {
                PumpTest.data.get(row).setSelected((Boolean) value);
            }

            public Object getValueAt(int row, int column) {
                PumpTest t = PumpTest.data.get(row);
                // Dispatch is by header text, so a parameter maps to the same getter in every
                // model; the default branch serves the pump result column.
                return switch (columns[column]) {
                    case "№" -> row + 1;
                    case "" -> t.isSelected();
                    case "Тест" -> t.getName();
                    case "Обороты" -> t.getSpeed();
                    case "Давление" -> t.getPressure();
                    case "Частота ZME" -> t.getFrequency();
                    case "Ток ZME" -> t.getAmperage();
                    case "Угол" -> t.getAngle1();
                    case "Клапан" -> t.getValveNo();
                    case "DMV1" -> t.getDmv1();
                    case "DMV2" -> t.getDmv2();
                    case "Q рейка норма" -> t.getQuantRail();
                    case "Q рейка" -> t.getResult1();
                    case "Q насос норма" -> t.getQuantPump();
                    default -> t.getResult2();
                };
            }
        };
    }

    public static void main(String[] args) {
        SwingUtilities.invokeLater(() -> new FrMainPump().setVisible(true));
    }

    /**
     * Runs once at start-up on its own thread and does nothing when the port is not connected;
     * otherwise it prepares the bench, refreshes it after 50 ms, and after another 50 ms sends the
     * temperature limits and the frequency changer mode.
     */
    static final class BenchSetup implements Runnable {
        @Override
        public final void run() {
            if (FrMainPump.controller.isConnected()) {
                FrMainPump.controller.prepare();
                try {
                    // An interruption of these pauses is ignored, and setup carries on.
                    Thread.sleep(50L);
                } catch (InterruptedException e1) {
                }
                FrMainPump.controller.refresh();
                try {
                    Thread.sleep(50L);
                } catch (InterruptedException e2) {
                }
                // Limits are sent only when both TEMP_HEATER and TEMP_COOLER are set and
                // non-empty; each is parsed as an integer, and a non-numeric value throws out of
                // this thread before the frequency changer is set.
                if (ConfigStore.get("TEMP_HEATER") != null && !ConfigStore.get("TEMP_HEATER").isEmpty() && ConfigStore.get("TEMP_COOLER") != null && !ConfigStore.get("TEMP_COOLER").isEmpty()) {
                    FrMainPump.controller.setTemperatureLimits(Integer.parseInt(ConfigStore.get("TEMP_HEATER")), Integer.parseInt(ConfigStore.get("TEMP_COOLER")));
                }
                // Mode 2 only when FREQUENCY_CHANGER is exactly "2"; a missing, empty or any other
                // value gives mode 1.
                if (ConfigStore.get("FREQUENCY_CHANGER") == null || !ConfigStore.get("FREQUENCY_CHANGER").equals("2")) {
                    FrMainPump.controller.setFrequencyChanger(1);
                } else {
                    FrMainPump.controller.setFrequencyChanger(2);
                }
            }

        }
    }

    /**
     * Reconfigures the window for the selected pump family, found in the upper-cased name with HP0
     * tested before CP2, so a name containing both counts as HP0.
     */
    static final class PumpTypeAction implements ActionListener {
       private FrMainPump pump;

       PumpTypeAction(FrMainPump pump) {
          this.pump = pump;
       }

       public final void actionPerformed(ActionEvent e) {
          // From here on the timer fires once per start, and poll() restarts it after every round.
          this.pump.refreshTimer.setRepeats(false);
          if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("HP0")) {
             this.pump.testTable.setModel(this.pump.hp0TableModel);
          } else if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("CP2")) {
             this.pump.testTable.setModel(this.pump.cp2TableModel);
          } else {
             this.pump.testTable.setModel(this.pump.defaultTableModel);
          }

          // setModel rebuilds the table's columns, so the narrow number and tick columns are
          // pinned to 32 px again after every swap.
          for(int column : new int[] {0, 1}) {
             this.pump.testTable.getColumnModel().getColumn(column).setMaxWidth(32);
             this.pump.testTable.getColumnModel().getColumn(column).setMinWidth(32);
             this.pump.testTable.getColumnModel().getColumn(column).setPreferredWidth(32);
          }

          this.pump.testTable.getTableHeader().setPreferredSize(new Dimension(10000, 64));
          this.pump.testTable.setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
          // The renderers are set again on each pump change.
          NumberUtil.configureTable(this.pump.testTable);
          // When the test list is empty, PumpTest.data is reloaded with the id -1.
          if(this.pump.testList.getModel().getSize() <= 0) {
             PumpTest.reload(true, -1L);
          }

          // HP0 shows its own controls and the DRV duty; CP2 shows only the CP2 ZME panel; any
          // other pump shows the section controls, the extra gauges and the EAV/ZME duty and
          // current panels.
          if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("HP0")) {
             this.pump.standardControls.setVisible(false);
             this.pump.standardGauges.setVisible(false);
             this.pump.hp0Controls.setVisible(true);
             this.pump.standardDutyPanel.setVisible(false);
             this.pump.standardAmperagePanel.setVisible(false);
             this.pump.hp0DutyPanel.setVisible(true);
             this.pump.cp2Controls.setVisible(false);
          } else if(this.pump.pumpTypeCombo.getSelectedItem().toString().toUpperCase().contains("CP2")) {
             this.pump.standardControls.setVisible(false);
             this.pump.standardGauges.setVisible(false);
             this.pump.hp0Controls.setVisible(false);
             this.pump.standardDutyPanel.setVisible(false);
             this.pump.standardAmperagePanel.setVisible(false);
             this.pump.hp0DutyPanel.setVisible(false);
             this.pump.cp2Controls.setVisible(true);
          } else {
             this.pump.standardControls.setVisible(true);
             this.pump.standardGauges.setVisible(true);
             this.pump.hp0Controls.setVisible(false);
             this.pump.standardDutyPanel.setVisible(true);
             this.pump.standardAmperagePanel.setVisible(true);
             this.pump.hp0DutyPanel.setVisible(false);
             this.pump.cp2Controls.setVisible(false);
          }

          // The resize mode left in force is subsequent-columns.
          this.pump.testTable.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
          this.pump.tablePane.setVisible(true);
          this.pump.testTable.setShowGrid(true);
          this.pump.testTable.setShowHorizontalLines(true);
          this.pump.testTable.setShowVerticalLines(true);
       }
    }

    /**
     * Turns each bench property change into a widget update chosen by property name; names with
     * empty branches are accepted and ignored. Some values come from the event, others from the
     * controller's fields. After any event, the pressure gauge's title is derived again from the
     * pressure sensor array.
     */
    static final class ControllerListener implements PropertyChangeListener {

        @Override
        public final void propertyChange(PropertyChangeEvent evt) {
            String property = evt.getPropertyName();
            if ("checkPort".equals(property)) {
                pump.portCheck.setSelected((Boolean) evt.getNewValue());
                // The port checkbox shows the port name, or its default caption when the name is
                // empty, and the stand box mirrors the controller's connected flag.
                pump.portCheck.setText(FrMainPump.controller.portName.isEmpty() ? "Порт" : FrMainPump.controller.portName);
                pump.standCheck.setSelected(FrMainPump.controller.standConnected);

            } else if ("checkStand".equals(property)) {
                pump.standCheck.setSelected((Boolean) evt.getNewValue());

            } else if ("realPressure".equals(property)) {
                pump.pressureGauge.setValue(((Double) evt.getNewValue()).doubleValue());

            } else if ("speedEngine".equals(property)) {
                // Speed is shown in its plain string form.
                pump.speedLabel.setText(String.format("%s", evt.getNewValue()));

            } else if ("dutyDRV".equals(property)) {
                pump.dutyDrvIndicator.setValue(FrMainPump.controller.dutyDrv);

            } else if ("dutyEAV".equals(property)) {
                // Duty is rounded to 0.1 and printed with one decimal and a percent sign; the CP2
                // panel shows the same ZME value.
                pump.dutyEavLabel.setText(String.format("%.1f %s", NumberUtil.round(FrMainPump.controller.dutyEav, 1), "%"));

            } else if ("dutyZME".equals(property)) {
                pump.dutyZmeLabel.setText(String.format("%.1f %s", NumberUtil.round(FrMainPump.controller.dutyZme, 1), "%"));
                pump.dutyZmeExtraLabel.setText(String.format("%.1f %s", NumberUtil.round(FrMainPump.controller.dutyZme, 1), "%"));

            } else if ("frequencyDRV".equals(property) || "frequencyEAV".equals(property)) {

            } else if ("frequencyZME".equals(property)) {
                // Frequencies up to 1024 Hz are shown; anything higher, 1500 for example, shows
                // dashes.
                if (FrMainPump.controller.getFrequencyZme() <= 1024)
                    pump.frequencyZmeLabel.setText(String.format("%s Hz", FrMainPump.controller.getFrequencyZme()));
                else
                    pump.frequencyZmeLabel.setText("- - - - - -");

            } else if ("amperageEAV".equals(property)) {
                // The value is rounded before the check: 9.96 rounds to 10.0 and so shows dashes,
                // while 9.94 shows 9.9 A.
                if (NumberUtil.round(((Double) evt.getNewValue()).doubleValue(), 1) < 10)
                    pump.amperageEavLabel.setText(String.format("%.1f A", NumberUtil.round(((Double) evt.getNewValue()).doubleValue(), 1)));
                else
                    pump.amperageEavLabel.setText("- - - - - -");

            } else if ("amperageZME".equals(property)) {
                double amperage = FrMainPump.controller.getAmperageZme();
                // Here the range 0 to under 10 is checked on the raw value before rounding, so
                // 9.96 shows 10.0 A and a negative reading shows dashes.
                if (0 <= amperage && amperage < 10)
                    pump.amperageZmeLabel.setText(String.format("%.1f A", NumberUtil.round(amperage, 1)));
                else
                    pump.amperageZmeLabel.setText("- - - - - -");

            } else if ("temperatureTank".equals(property)) {
                pump.tankGauge.setValue(((Double) evt.getNewValue()).doubleValue());

            } else if ("temperatureMeter".equals(property)) {
                pump.meterTemperatureGauge.setValue((Double) evt.getNewValue());

            } else if ("temperatureInjector1".equals(property)) {
                if (pump.hideInjectorTemperature) {
                    pump.injectorTemperatureGauge.setValue(0.0);
                } else {
                    pump.injectorTemperatureGauge.setValue((Double) evt.getNewValue());
                }

            } else if ("controllerState".equals(property)) {
                // Heating wins over cooling: state[0] of 1 gives 1 (red lamp), otherwise state[1]
                // of 1 gives 2 (blue lamp), otherwise 0 turns the lamp off.
                pump.tankGauge.setState(FrMainPump.controller.controllerState[0] == 1 ? 1 : FrMainPump.controller.controllerState[1] == 1 ? 2 : 0);

            } else if ("power".equals(property)) {
                pump.powerGauge.setValue(((Double) evt.getNewValue()).doubleValue());

            } else if ("temperatureMeter".equals(property)) {

            } else if ("speedEngineHP0".equals(property)) {
                    pump.speedHp0Label.setText(String.format("%s", evt.getNewValue()));

            } else if ("valueAngle2".equals(property)) {

            } else if ("meterID".equals(property)) {
                    // A meter id of -1 blanks both flow labels.
                    if (((Integer) evt.getNewValue()).intValue() == -1) {
                    pump.railFlowLabel.setText(""); 
                        pump.pumpFlowLabel.setText("");
                    }

            } else if ("meterTime".equals(property)) {
                // Computed on the event thread. The coefficients are read from RAIL_COEFF and
                // PUMP_COEFF on each event, and an unset coefficient is 0, which shows 0 l/h.
                // Meter 1 fills the rail label and meter 2 the pump label; a meter time of 0
                // leaves both unchanged. Example: volume 5, coefficient 1.0 and time 10 give 5 /
                // 10 × 3600 = 1800 l/h.
                SwingUtilities.invokeLater(new Runnable() {
                                                  @Override
                                                  public final void run() {
                    double breakPump1 = 0, breakPump2 = 0;
                    if (ConfigStore.get("RAIL_COEFF") != null && !ConfigStore.get("RAIL_COEFF").isEmpty())
                        breakPump1 = Double.valueOf(ConfigStore.get("RAIL_COEFF"));
                    if (ConfigStore.get("PUMP_COEFF") != null && !ConfigStore.get("PUMP_COEFF").isEmpty())
                        breakPump2 = Double.valueOf(ConfigStore.get("PUMP_COEFF"));
                    // measured volume per second scaled to litres per hour
                    if (FrMainPump.controller.meterId == 1 && FrMainPump.controller.meterTime > 0)
                        pump.railFlowLabel.setText(String.format("%.0f l/h", NumberUtil.round(FrMainPump.controller.meterVolume * breakPump1 / FrMainPump.controller.meterTime * 60 * 60, 0)));
                    if (FrMainPump.controller.meterId == 2 && FrMainPump.controller.meterTime > 0)
                        pump.pumpFlowLabel.setText(String.format("%.0f l/h", NumberUtil.round(FrMainPump.controller.meterVolume * breakPump2 / FrMainPump.controller.meterTime * 60 * 60, 0)));
                                                  }
                });
            } else if ("testState".equals(property)) {

            } else if ("lastError".equals(property)) {
                    // Shown in bold through HTML.
                    pump.lastErrorLabel.setText(String.format("<html><b>%s</b></html>", evt.getNewValue()));

            } else if ("suspended".equals(property)) {
            }
            // The gauge title gets a suffix only for sensor type 100 or 91 with a positive range:
            // type 100 takes the first of the two labels and 91 the second, and the range is
            // multiplied by 100, so {100, 18} adds the first label and 1800. Otherwise the plain
            // title is restored.
            if ((FrMainPump.controller.pressureSensor[0] == 100 || FrMainPump.controller.pressureSensor[0] == 91) && FrMainPump.controller.pressureSensor[1] > 0) {
                String mode = (FrMainPump.controller.pressureSensor[0] == 100 ? "BOSCH" : "DELPHI") + " " + FrMainPump.controller.pressureSensor[1] * 100;
                pump.pressureGauge.setSensorName(mode);
            } else {
                pump.pressureGauge.setSensorName("");
            }

        }

        /**
         * The window whose widgets are updated; set once in the constructor.
         */
        final FrMainPump pump;

        ControllerListener(FrMainPump frmainpump) {
            this.pump = frmainpump;

        }

    }
}
