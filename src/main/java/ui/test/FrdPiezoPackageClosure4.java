/*
 * A property change listener whose propertyChange handler does nothing with the event.
 */
package ui.test;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

final class FrdPiezoPackageClosure4 implements PropertyChangeListener {
	@Override
	public final void propertyChange(
			final PropertyChangeEvent evt ) {
	}
}
