package ui.gaure;

import javax.swing.JLabel;

public class Power extends JLabel {
    public void setValue(double v) { }
}
