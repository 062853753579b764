package ui.pump;

import app.injector.CommandSender2;
import config.ConfigStore;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import javax.swing.*;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import ui.gaure.Gauge;
import ui.gaure.ValveSwitch;

/** The pump bench window: live gauges of the bench, the chosen pump's tests and their run. */
public class FrMainPump extends JFrame {
    static CommandSender2 controller;
    Timer refreshTimer;
    JComboBox<Pump> pumpTypeCombo = new JComboBox<>(Pump.load().toArray(new Pump[0]));
    JTable testTable = new JTable();
    TableModel hp0TableModel = tableModel("Обороты", "Давление", "Угол", "Клапан"),
            cp2TableModel = tableModel("Обороты", "Давление", "DMV1", "DMV2"),
            defaultTableModel = tableModel("Обороты", "Давление", "Частота ZME", "Ток ZME");
    JList<PumpTest> testList = new JList<>();
    Component tablePane = new JScrollPane(testTable);
    JPanel standardControls, standardGauges, hp0Controls, standardDutyPanel, standardAmperagePanel, hp0DutyPanel, cp2Controls;
    JCheckBox portCheck = new JCheckBox("Порт"), standCheck = new JCheckBox("Стенд");
    boolean hideInjectorTemperature;
    JLabel speedLabel = new JLabel("0"), dutyEavLabel = new JLabel(), dutyZmeLabel = new JLabel(), dutyZmeExtraLabel = new JLabel(),
            frequencyZmeLabel = new JLabel(), amperageEavLabel = new JLabel(), amperageZmeLabel = new JLabel(),
            speedHp0Label = new JLabel("0"), railFlowLabel = new JLabel(), pumpFlowLabel = new JLabel(), lastErrorLabel = new JLabel();
    Gauge pressureGauge = new Gauge("Давление", "bar", 2000), tankGauge = new Gauge("Бак", "°C", 100),
            meterTemperatureGauge = new Gauge("Расходомер", "°C", 100), injectorTemperatureGauge = new Gauge("Форсунка", "°C", 100),
            powerGauge = new Gauge("Мощность", "kW", 50);
    JProgressBar dutyDrvIndicator = new JProgressBar(0, 1023);
    JButton startButton = new JButton("Старт");
    JCheckBox recordCheck = new JCheckBox("Диаграмма"), eavCheck = new JCheckBox("EAV"), boostCheck = new JCheckBox("Подкачка");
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
        valveCombo.setSelectedIndex(1);
        standardControls = panel("Секция", eavCheck);
        hp0Controls = panel("HP0", new JLabel("Клапан"), valveCombo, speedHp0Label);
        cp2Controls = panel("CP2 ZME", dutyZmeExtraLabel);
        standardDutyPanel = panel("Скважность EAV / ZME", dutyEavLabel, dutyZmeLabel);
        standardAmperagePanel = panel("Ток EAV / ZME, частота ZME", amperageEavLabel, amperageZmeLabel, frequencyZmeLabel);
        hp0DutyPanel = panel("DRV", dutyDrvIndicator);
        standardGauges = new JPanel(new GridLayout(1, 0));
        standardGauges.add(injectorTemperatureGauge);
        standardGauges.add(powerGauge);
        JPanel gauges = new JPanel(new GridLayout(0, 1));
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
        FrMainPumpClosure11 typeAction = new FrMainPumpClosure11(this);
        pumpTypeCombo.addActionListener(e -> {
            PumpTest.reload(true, ((Pump) pumpTypeCombo.getSelectedItem()).getID());
            testList.setListData(PumpTest.data.toArray(new PumpTest[0]));
            typeAction.actionPerformed(e);
        });
        startButton.addActionListener(e -> new PumpTestWorker(controller, (Pump) pumpTypeCombo.getSelectedItem(),
                new JLabel[] {railFlowLabel, pumpFlowLabel}, valves, startButton, testTable, chart, recordCheck.isSelected(),
                rangeCombo.getSelectedIndex(), channelCombo.getSelectedIndex() + 1, valveCombo.getSelectedIndex() - 1,
                eavCheck.isSelected() ? 1 : 0, boostCheck.isSelected(), progressBar).execute());
        controller = new CommandSender2(ConfigStore.get("PORT"));
        controller.addPropertyChangeListener(new FrMainPumpClosure13(this));
        new Thread(new FrMainPumpClosure()).start();
        refreshTimer = new Timer(500, e -> new Thread(this::poll).start());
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

            public Class<?> getColumnClass(int column) {
                return column == 1 ? Boolean.class : column == 2 ? String.class
                        : columns[column].startsWith("Q") || columns[column].startsWith("Ток") ? Double.class : Integer.class;
            }

            public boolean isCellEditable(int row, int column) {
                return column == 1;
            }

            public void setValueAt(Object value, int row, int column) {
                PumpTest.data.get(row).setSelected((Boolean) value);
            }

            public Object getValueAt(int row, int column) {
                PumpTest t = PumpTest.data.get(row);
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
}
