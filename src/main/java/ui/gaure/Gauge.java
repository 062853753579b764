package ui.gaure;

import eu.hansolo.steelseries.gauges.Radial;
import eu.hansolo.steelseries.tools.LedColor;

/** A dial of the bench: a SteelSeries radial gauge; the sensor name follows the title, the state lights the user lamp. */
public class Gauge extends Radial {
    private final String name;

    public Gauge(String name, String unit, double max) {
        this.name = name;
        setTitle(name);
        setUnitString(unit);
        setMaxValue(max);
    }

    public void setSensorName(String sensor) {
        if (!getTitle().equals((name + " " + sensor).trim())) {
            setTitle((name + " " + sensor).trim());
        }
    }

    /** 0 off, 1 heating (red lamp), 2 cooling (blue lamp). */
    public void setState(int state) {
        setUserLedVisible(true);
        setUserLedColor(state == 2 ? LedColor.BLUE_LED : LedColor.RED_LED);
        setUserLedOn(state != 0);
    }
}
