/*
 * A focus listener whose focusLost and focusGained handlers do nothing.
 */
package ui.test;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

final class FrdPiezoPackageClosure12 extends FocusAdapter {
	@Override
	public final void focusLost(
			FocusEvent e) {
	}

	@Override
	public final void focusGained(
			FocusEvent e) {
	}
}
