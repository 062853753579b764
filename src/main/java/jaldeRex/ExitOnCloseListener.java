/*
 * Window listener that ends the whole JVM with status zero on close.
 */
package jaldeRex;

final class ExitOnCloseListener extends java.awt.event.WindowAdapter {
    
    @Override
    public final void windowClosing(java.awt.event.WindowEvent e) {
        System.exit(0);
    }
}
