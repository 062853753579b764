package ui.pump;

import config.ConfigStore;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.SwingUtilities;

import ui.NumberUtil;

final class FrMainPumpClosure13 implements PropertyChangeListener {

    @Override
    public final void propertyChange(PropertyChangeEvent evt) {
        String property = evt.getPropertyName();
        if ("checkPort".equals(property)) {
            pump.portCheck.setSelected((Boolean) evt.getNewValue());
            pump.portCheck.setText(FrMainPump.controller.portName.isEmpty() ? "Порт" : FrMainPump.controller.portName);
            pump.standCheck.setSelected(FrMainPump.controller.standConnected);

        } else if ("checkStand".equals(property)) {
            pump.standCheck.setSelected((Boolean) evt.getNewValue());

        } else if ("realPressure".equals(property)) {
            pump.pressureGauge.setValue(((Double) evt.getNewValue()).doubleValue());

        } else if ("speedEngine".equals(property)) {
            pump.speedLabel.setText(String.format("%s", evt.getNewValue()));

        } else if ("dutyDRV".equals(property)) {
            pump.dutyDrvIndicator.setValue(FrMainPump.controller.dutyDrv);

        } else if ("dutyEAV".equals(property)) {
            pump.dutyEavLabel.setText(String.format("%.1f %s", NumberUtil.round(FrMainPump.controller.dutyEav, 1), "%"));

        } else if ("dutyZME".equals(property)) {
            pump.dutyZmeLabel.setText(String.format("%.1f %s", NumberUtil.round(FrMainPump.controller.dutyZme, 1), "%"));
            pump.dutyZmeExtraLabel.setText(String.format("%.1f %s", NumberUtil.round(FrMainPump.controller.dutyZme, 1), "%"));

        } else if ("frequencyDRV".equals(property) || "frequencyEAV".equals(property)) {

        } else if ("frequencyZME".equals(property)) {
            if (FrMainPump.controller.getFrequencyZme() <= 1024)
                pump.frequencyZmeLabel.setText(String.format("%s Hz", FrMainPump.controller.getFrequencyZme()));
            else
                pump.frequencyZmeLabel.setText("- - - - - -");

        } else if ("amperageEAV".equals(property)) {
            if (NumberUtil.round(((Double) evt.getNewValue()).doubleValue(), 1) < 10)
                pump.amperageEavLabel.setText(String.format("%.1f A", NumberUtil.round(((Double) evt.getNewValue()).doubleValue(), 1)));
            else
                pump.amperageEavLabel.setText("- - - - - -");

        } else if ("amperageZME".equals(property)) {
            double amperage = FrMainPump.controller.getAmperageZme();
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
            pump.tankGauge.setState(FrMainPump.controller.controllerState[0] == 1 ? 1 : FrMainPump.controller.controllerState[1] == 1 ? 2 : 0);

        } else if ("power".equals(property)) {
            pump.powerGauge.setValue(((Double) evt.getNewValue()).doubleValue());

        } else if ("temperatureMeter".equals(property)) {

        } else if ("speedEngineHP0".equals(property)) {
                pump.speedHp0Label.setText(String.format("%s", evt.getNewValue()));

        } else if ("valueAngle2".equals(property)) {

        } else if ("meterID".equals(property)) {
                if (((Integer) evt.getNewValue()).intValue() == -1) {
                pump.railFlowLabel.setText(""); 
                    pump.pumpFlowLabel.setText("");
                }

        } else if ("meterTime".equals(property)) {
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
                pump.lastErrorLabel.setText(String.format("<html><b>%s</b></html>", (String) evt.getNewValue()));
            
        } else if ("suspended".equals(property)) {
        }
        if ((FrMainPump.controller.pressureSensor[0] == 100 || FrMainPump.controller.pressureSensor[0] == 91) && FrMainPump.controller.pressureSensor[1] > 0) {
            String mode = (FrMainPump.controller.pressureSensor[0] == 100 ? "BOSCH" : "DELPHI") + " " + FrMainPump.controller.pressureSensor[1] * 100;
            pump.pressureGauge.setSensorName(mode);
        } else {
            pump.pressureGauge.setSensorName("");
        }

    }

    final FrMainPump pump;

    FrMainPumpClosure13(FrMainPump frmainpump) {
        this.pump = frmainpump;

    }

}
