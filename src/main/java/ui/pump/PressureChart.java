/*
 * Plots pressure samples appended to the public values series as one line without point shapes,
 * with the range axis in bar; within this class only clear sets minValue and maxValue.
 */
package ui.pump;

import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/** The pressure diagram of a pump test: one line of pressure samples. */
public class PressureChart extends ChartPanel {
    public final XYSeries values = new XYSeries("Давление");
    public double minValue, maxValue;
    public final NumberAxis domainAxis = new NumberAxis(), rangeAxis = new NumberAxis("бар");

    public PressureChart() {
        // No chart is passed up because the fields the chart is built from are only initialized
        // after the super call returns.
        super(null);
        setChart(new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT,
            new XYPlot(new XYSeriesCollection(values), domainAxis, rangeAxis, new XYLineAndShapeRenderer(true, false)), false));
    }

    public void clear() {
        values.clear();
        minValue = Double.MAX_VALUE;
        maxValue = -Double.MAX_VALUE;
    }
}
