/*
 * Checks that FrTestSettings writes its fields to ConfigStore only on Применить. An edit dismissed
 * with Отменить, or with the root pane's cancel action, leaves the stored values as they were.
 */
package ui.test;

import static org.junit.Assert.assertEquals;

import config.ConfigStore;
import java.awt.Component;
import java.awt.Container;
import javax.swing.AbstractButton;
import javax.swing.JTextField;
import org.junit.Test;

/** Needs a display (CI runs the tests under xvfb-run). */
public class FrTestSettingsTest {
    /**
     * Like FrdC3ITest.find, but text matches a text field's content when the type is JTextField
     * and a button's label otherwise, so fields are found by the value they show.
     */
    static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component x : c.getComponents()) {
            if (type.isInstance(x) && (text == null || text.equals(type == JTextField.class ? ((JTextField) x).getText() : ((AbstractButton) x).getText()))) return type.cast(x);
            T found = x instanceof Container ? find((Container) x, type, text) : null;
            if (found != null) return found;
        }
        return null;
    }

    @Test
    public void applyStoresCancelAndEscapeDoNot() {
        ConfigStore.set("TEST_WAIT_RUNOFF", "100");
        ConfigStore.set("TEST_TEXT_TRUE", "OK");
        FrTestSettings dialog = new FrTestSettings(null);
        find(dialog, JTextField.class, "OK").setText("Годен");
        find(dialog, AbstractButton.class, "Применить").doClick();
        // The 100 stored beforehand reads back as 5 after applying.
        assertEquals("5", ConfigStore.get("TEST_WAIT_RUNOFF"));
        assertEquals("Годен", ConfigStore.get("TEST_TEXT_TRUE"));

        dialog = new FrTestSettings(null);
        find(dialog, JTextField.class, "Годен").setText("changed");
        find(dialog, AbstractButton.class, "Отменить").doClick();
        dialog = new FrTestSettings(null);
        find(dialog, JTextField.class, "Годен").setText("changed");
        // The cancel action is fired directly with a null event.
        dialog.getRootPane().getActionMap().get("cancel").actionPerformed(null);
        assertEquals("Годен", ConfigStore.get("TEST_TEXT_TRUE"));
    }
}
