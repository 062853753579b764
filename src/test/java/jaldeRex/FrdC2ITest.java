/*
 * Seeds two history rows, F01 and F02, and opens FrdC2I for function f01. Its combo must list the
 * new-template entry and only the F01 code. Then a 4-character code must be refused with a
 * message, while a 16-digit hex code closes the dialog. Uses FrdC3ITest's find and click.
 */
package jaldeRex;

import static org.junit.Assert.*;
import static evroZa.FrdC3ITest.*;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

import config.ConfigStore;
import db.SqlStatement;

public class FrdC2ITest {

    @Test
    public void listsTheFunctionsHistoryAndNewTemplateNeeds16HexDigits() throws Exception {
        try (SqlStatement s = new SqlStatement("DELETE FROM tb_injector_hist WHERE key LIKE 'F0%'", ConfigStore.getConnection())) {
            s.execute();
        }
        for (String row : new String[] {"F01 1", "F02 2"}) {
            try (SqlStatement s = new SqlStatement("INSERT INTO tb_injector_hist(local, key, value) VALUES(1, :key, :value)", ConfigStore.getConnection())) {
                s.setParameter("key", row);
                // The value is a JSON string whose last digit comes from the key, so F01 gives
                // 0123456789ABCDE1 and F02 gives 0123456789ABCDE2.
                s.setParameter("value", "\"0123456789ABCDE" + row.charAt(4) + "\"");
                s.executeUpdate();
            }
        }
        FrdC2I[] d = new FrdC2I[1];
        SwingUtilities.invokeAndWait(() -> d[0] = new FrdC2I(new JFrame(), new ItemTemplates.FunctionRef("f01")));
        SwingUtilities.invokeLater(() -> d[0].setVisible(true));
        while (!d[0].isShowing()) Thread.sleep(50);
        JComboBox<?> combo = find(d[0], JComboBox.class, null);
        // Only the F01 row belongs to f01, so the F02 row must not appear.
        assertEquals(2, combo.getItemCount());
        assertEquals("Новый шаблон", combo.getItemAt(0));
        assertEquals("0123456789ABCDE1", combo.getItemAt(1));

        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(0));
        JFormattedTextField code = find(d[0], JFormattedTextField.class, null);
        SwingUtilities.invokeAndWait(() -> code.setText("12AB"));
        assertEquals("Не указано код форсунки!", click(find(d[0], AbstractButton.class, "Выполнить")));
        assertTrue(d[0].isShowing());
        SwingUtilities.invokeAndWait(() -> code.setText("12AB0123456789AB"));
        assertNull(click(find(d[0], AbstractButton.class, "Выполнить")));
        assertFalse(d[0].isDisplayable());
    }
}
