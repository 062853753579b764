/*
 * Swing helpers shared by the dialog tests, plus two tests of FrdC3I, which lists templates for an
 * injector's family and hands the chosen one on in target. find walks a component tree, open
 * builds and shows the dialog for an injector, and click or message fires an action and reads back
 * the message box it opens. The first test seeds a saved F25 template in tb_injector_hist through
 * ConfigStore and expects it listed and preselected. The second types a new template code.
 */
package evroZa;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.fasterxml.jackson.databind.ObjectMapper;

import config.ConfigStore;
import db.SqlStatement;

public class FrdC3ITest {

    /**
     * Depth-first search that returns the first component of the given type. A non-null text must
     * equal the component's button text, so text is only usable with button types.
     */
    public static <T> T find(Container c, Class<T> type, String text) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (text == null || text.equals(((AbstractButton) k).getText()))) return type.cast(k);
            T t = k instanceof Container ? find((Container) k, type, text) : null;
            if (t != null) return t;
        }
        return null;
    }

    /** Clicks the button and returns the text of the message box it opens (closing it), or null when none opens. */
    public static String click(AbstractButton b) throws Exception {
        return message(b::doClick);
    }

    public static String message(Runnable action) throws Exception {
        // Posted rather than waited for, because an action that opens a modal box would keep
        // invokeAndWait blocked until the box closed.
        SwingUtilities.invokeLater(action);
        String[] text = new String[1];
        // Polls up to 15 times at 100 ms, so a box that appears after about 1.5 s is missed and
        // null is returned.
        for (int i = 0; i < 15 && text[0] == null; i++) {
            Thread.sleep(100);
            // scanned on the event thread: a closing message box empties its content pane there
            SwingUtilities.invokeAndWait(() -> {
                for (Window w : Window.getWindows()) {
                    if (text[0] == null && w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponentCount() > 0
                            && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
                        text[0] = String.valueOf(((JOptionPane) ((JDialog) w).getContentPane().getComponent(0)).getMessage());
                        // Disposing closes the box, which lets the posted action return.
                        w.dispose();
                    }
                }
            });
        }
        return text[0];
    }

    public static FrdC3I open(String injectorName) throws Exception {
        FrdC3I[] d = new FrdC3I[1];
        // Built on the event thread with the family that C3I finds for the injector name.
        SwingUtilities.invokeAndWait(() -> d[0] = new FrdC3I(new JFrame(), C3I.findFamily(injectorName)));
        // Shown with invokeLater so the test thread does not wait inside setVisible, then polled
        // every 50 ms until it is on screen.
        SwingUtilities.invokeLater(() -> d[0].setVisible(true));
        while (!d[0].isShowing()) Thread.sleep(50);
        return d[0];
    }

    @Test
    public void listsTableF45AndHistoryAndHandsTheChoiceOn() throws Exception {
        // Clears earlier F25 history so the combo holds exactly one saved entry.
        try (SqlStatement s = new SqlStatement("DELETE FROM tb_injector_hist WHERE key LIKE 'F25%'", ConfigStore.getConnection())) {
            s.execute();
        }
        InjectorC3I saved = new InjectorC3I();
        saved.setP_FAM_NAME("F25");
        saved.setP_TARGET_CODE("F2512345678901234567");
        // The saved template carries a copy of F45's target table under an F25 code.
        saved.setTargetCalc(new TreeMap<>(C3I.findInjector("F45").getTargetCalc()));
        ConfigStore.saveTargetCalc("F25", saved.getP_TARGET_CODE(), "EJBR03801D", new ObjectMapper().writeValueAsString(saved));

        FrdC3I d = open("EJBR03801D");
        JComboBox<?> combo = find(d, JComboBox.class, null);
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < combo.getItemCount(); i++) items.add(combo.getItemAt(i));
        // Expected order: the new-template entry, the two family codes, then the saved history
        // code.
        assertEquals(List.of("Новый шаблон", "F2500000000000000000", "F4500000000000000000", "F2512345678901234567"), items);
        // The saved entry, last in the list, comes preselected.
        assertEquals(3, combo.getSelectedIndex());
        // No message box means the choice was accepted and the dialog disposed. target then holds
        // the saved code and the copied F45 table.
        assertNull(click(find(d, AbstractButton.class, "Выполнить")));
        assertFalse(d.isDisplayable());
        assertEquals("F2512345678901234567", d.target.getP_TARGET_CODE());
        assertEquals(C3I.getGrid(800)[5], d.target.getTargetCalc().get(800)[5].getPulse(), 1e-9);
    }

    @Test
    public void newTemplateNeedsA20CharacterCode() throws Exception {
        FrdC3I d = open("EJBR05601D");
        SwingUtilities.invokeAndWait(() -> find(d, JComboBox.class, null).setSelectedIndex(0));
        JFormattedTextField code = find(d, JFormattedTextField.class, null);
        SwingUtilities.invokeAndWait(() -> code.setText("123"));
        // A 3-character code is refused with a message and the dialog stays open.
        assertEquals("Не указано код форсунки!", click(find(d, AbstractButton.class, "Выполнить")));
        assertTrue(d.isShowing());
        SwingUtilities.invokeAndWait(() -> code.setText("12345678901234567890"));
        assertNull(click(find(d, AbstractButton.class, "Выполнить")));
        assertFalse(d.isDisplayable());
        // A new template takes the family of EJBR05601D, the typed code and no table yet.
        assertEquals("F33", d.target.getP_FAM_NAME());
        assertEquals("12345678901234567890", d.target.getP_TARGET_CODE());
        assertNull(d.target.getTargetCalc());
    }
}
