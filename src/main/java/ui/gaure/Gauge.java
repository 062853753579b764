package ui.gaure;

import javax.swing.JPanel;

public class Gauge extends JPanel {
    public void setValue(double v) { }
    public void setSensorName(String s) { }
    public void setState(int s) { }
}
