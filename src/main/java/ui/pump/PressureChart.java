package ui.pump;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.data.xy.XYSeries;

public class PressureChart {
    public final XYSeries values = new XYSeries("P");
    public double minValue, maxValue;
    public final NumberAxis rangeAxis = new NumberAxis(), domainAxis = new NumberAxis();
    public void clear() { values.clear(); }
}
