/*
 * Ends the JVM with status 0 when a window is closing.
 */
package ui.test;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class WindowCloseExitListener extends WindowAdapter {
	@Override
	public final void windowClosing(
			final WindowEvent e ) {
		System.exit( 0 );

	}
}
