/*
 * Shows two valve states as two lamps, each after its caption in the panel's default flow layout;
 * each setter switches only its own lamp.
 */
package ui.gaure;

import eu.hansolo.steelseries.extras.Led;

import javax.swing.JLabel;
import javax.swing.JPanel;

/** The two valves of the pump bench as two lamps. */
public class ValveSwitch extends JPanel {
    private final Led first = new Led(), second = new Led();

    public ValveSwitch() {
        add(new JLabel("Клапан 1"));
        add(first);
        add(new JLabel("Клапан 2"));
        add(second);
    }

    public void setFirstValve(boolean on) {
        first.setLedOn(on);
    }

    public void setSecondValve(boolean on) {
        second.setLedOn(on);
    }
}
