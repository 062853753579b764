package ui.pump;

import java.util.Hashtable;
import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class ScaleSliderUI extends BasicSliderUI {
    public JSlider slider;
    public double base, reserve, scaleMax;
    public Hashtable<Integer, JComponent> labels = new Hashtable<>();
    public ScaleSliderUI(JSlider s) { super(s); slider = s; }
    public void setValue(double v) { }
}
