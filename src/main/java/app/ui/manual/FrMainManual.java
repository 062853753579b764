package app.ui.manual;

import java.util.concurrent.ExecutorService;
import javax.swing.JFrame;

public class FrMainManual extends JFrame {
    boolean active;
    boolean busy;
    ExecutorService executor;
    void refresh() { }
}
