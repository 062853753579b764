package ui.gaure;

import javax.swing.JPanel;

public class ValveSwitch extends JPanel {
    public void setFirstValve(boolean b) { }
    public void setSecondValve(boolean b) { }
}
