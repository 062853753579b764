package ui.pump;

import config.ConfigStore;

final class FrMainPumpClosure implements Runnable {
    @Override
    public final void run() {
        if (FrMainPump.controller.isConnected()) {
            FrMainPump.controller.prepare();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e1) {
            }
            FrMainPump.controller.refresh();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e2) {
            }
            // the pressure sensor settings are read here but not applied
            if (ConfigStore.get("PRESSURE_SENSOR_PRODUCER") != null && !ConfigStore.get("PRESSURE_SENSOR_PRODUCER").isEmpty() && ConfigStore.get("PRESSURE_SENSOR_PRESSURE") != null) {
                ConfigStore.get("PRESSURE_SENSOR_PRESSURE").isEmpty();
            }
            if (ConfigStore.get("TEMP_HEATER") != null && !ConfigStore.get("TEMP_HEATER").isEmpty() && ConfigStore.get("TEMP_COOLER") != null && !ConfigStore.get("TEMP_COOLER").isEmpty()) {
                FrMainPump.controller.setTemperatureLimits(Integer.valueOf(ConfigStore.get("TEMP_HEATER")).intValue(), Integer.valueOf(ConfigStore.get("TEMP_COOLER")).intValue());
            }
            if (ConfigStore.get("FREQUENCY_CHANGER") == null || !ConfigStore.get("FREQUENCY_CHANGER").equals("2")) {
                FrMainPump.controller.setFrequencyChanger(1);
            } else {
                FrMainPump.controller.setFrequencyChanger(2);
            }
        }

    }

    FrMainPumpClosure() {
    }
}
