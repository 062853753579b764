/*
 * A property change listener that ignores every event it receives.
 */
package ui.test;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FrdPiezoPackageClosure2 implements PropertyChangeListener {
	@Override
	public final void propertyChange(
			PropertyChangeEvent evt ) {
	}
}
