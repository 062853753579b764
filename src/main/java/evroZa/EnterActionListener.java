/*
 * Action listener whose handler does nothing; the code field registers it.
 */
package evroZa;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class EnterActionListener implements ActionListener {
    @Override
    public final void actionPerformed(ActionEvent actionEvent) {
    }
}
