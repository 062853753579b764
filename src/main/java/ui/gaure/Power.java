package ui.gaure;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

// Power display: the caption the test sets (voltage and its label) and the power value the bench reports.
public class Power extends JPanel {
    private final JLabel text = new JLabel("", JLabel.CENTER);
    private final JLabel value = new JLabel("0.0", JLabel.CENTER);

    public Power() {
        super(new GridLayout(1, 2, 5, 0));
        setBorder(BorderFactory.createEtchedBorder());
        add(text);
        add(value);
    }

    public void setText(String s) {
        text.setText(s);
    }

    public void setValue(double v) {
        value.setText(String.format("%.1f", v));
    }
}
