package ui.pump;

import app.injector.CommandSender2;
import java.awt.Component;
import javax.swing.*;
import javax.swing.table.TableModel;
import ui.gaure.Gauge;

public class FrMainPump extends JFrame {
    static CommandSender2 controller;
    Timer refreshTimer;
    JComboBox<String> pumpTypeCombo;
    JTable testTable;
    TableModel hp0TableModel, cp2TableModel, defaultTableModel;
    JList<PumpTest> testList;
    Component tablePane;
    JPanel standardControls, standardGauges, hp0Controls, standardDutyPanel, standardAmperagePanel, hp0DutyPanel, cp2Controls;
    JCheckBox portCheck, standCheck;
    boolean hideInjectorTemperature;
    JLabel speedLabel, dutyEavLabel, dutyZmeLabel, dutyZmeExtraLabel, frequencyZmeLabel, amperageEavLabel, amperageZmeLabel,
            speedHp0Label, railFlowLabel, pumpFlowLabel, lastErrorLabel;
    Gauge pressureGauge, tankGauge, meterTemperatureGauge, injectorTemperatureGauge, powerGauge;
    JProgressBar dutyDrvIndicator;
}
