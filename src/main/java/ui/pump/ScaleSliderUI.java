package ui.pump;

import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JSlider;

import ui.test.ValueSliderUI;

/** The meter scale of ScalePanel: ValueSliderUI's painting with base/reserve as target/tolerance and the panel's own labels. */
public class ScaleSliderUI extends ValueSliderUI {
    public final JSlider slider;
    public double base, reserve, scaleMax;
    public final Hashtable<Integer, JComponent> labels = new Hashtable<>();

    public ScaleSliderUI(JSlider slider) {
        super(slider);
        this.slider = slider;
    }

    public void setValue(double value) {
        target = base;
        tolerance = reserve;
        scale = scaleMax;
        setCurrentValue(value);
    }
}
