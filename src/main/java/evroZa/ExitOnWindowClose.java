/*
 * Ends the whole JVM with status 0 when a watched window starts closing.
 */
package evroZa;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ExitOnWindowClose extends WindowAdapter {
   @Override
   public final void windowClosing(WindowEvent event) {
      System.exit(0);
   }
}
