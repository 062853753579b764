package ui.firmware;

import app.injector.AbstractConnection;
import app.injector.CommandSender;
import app.injector.CommandSender2;
import app.injector.SerialConnection;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Scanner;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.SoftBevelBorder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FirmwareUpdateDialog extends JDialog {
    private final static Logger log = LoggerFactory.getLogger(FirmwareUpdateDialog.class);
    /**
     * Stays -1 until a probe in startTest succeeds, and a failed probe leaves the earlier value.
     * The run and address actions send the extra 0x56 0xAA command before switching to the loader
     * only while it is 0.
     */
    private int mode = -1; //0 - штатный режим, 1 - режим загрузчика
    /**
     * Started once in the constructor and stopped by the eight-zero sentinel that onClose puts on
     * responseQueue. Every exchange in this dialog depends on it to copy replies into
     * ResponseReader.lastResponse.
     */
    private final ResponseReader responseReader;
    /**
     * Static, so the static sendReset and all inner classes reach the same link, and each new
     * dialog replaces it when the port name is usable. startTest, onClose and the button handlers
     * check it for null, while CommandTask and the run thread use it directly.
     */
    private static AbstractConnection connection = null;
    /**
     * Set by the latest probe in startTest. The file selector listener and startTest enable the
     * run controls only while it is true and a file is selected.
     */
    private boolean testPassed = false;

    public FirmwareUpdateDialog(Frame parent, CommandSender2 check) {
        super(parent, true);

        // The caller's sender is suspended and its connection closed before this dialog opens its
        // own connection for the same port name.
        check.setSuspended(true);
        check.closeConnection();

        // Must run before anything below, since it creates fileSelector, statusLabel and the other
        // components that the constructor and startTest touch.
        initComponents();

        // The reader is running before startTest sends its first probe, because every exchange
        // waits for it to move a queued reply into lastResponse.
        responseReader = new ResponseReader();
        responseReader.start();

        // Lists only files ending in .dat, in any letter case, in the working directory; the run
        // action later opens the chosen name relative to that same directory. With no such file
        // the index is -1, which keeps the file selector and run controls disabled even after a
        // good probe.
        fileSelector.removeAllItems();
        for (File file : new File("./").listFiles()) {
            if (file.getName().toLowerCase().endsWith(".dat")) {
                fileSelector.addItem(file.getName());
            }
        }
        fileSelector.setSelectedIndex(fileSelector.getItemCount() > 0 ? 0 : -1);

        // A port name containing a colon selects CommandSender and any other non-empty name a
        // SerialConnection, both given the shared responseQueue. A null or empty name leaves the
        // static connection as it was, null on first use, and shows a red error.
        String portName = check.portName;
        if (portName != null && portName.contains(":")) {
            connection = new CommandSender(portName, responseQueue);
        } else if (portName != null && !portName.isEmpty()) {
            connection = new SerialConnection(portName, responseQueue);
        } else {
            statusLabel.setText("<html><b>Порт указано неверно! Проверьте параметры подключения.");
            statusLabel.setForeground(Color.RED);
        }
        
        // Probes the controller at once; with a null connection it does nothing and the controls
        // stay disabled.
        startTest();

        // pack resizes the dialog to its preferred size, so it replaces the fixed size set at the
        // end of initComponents.
        pack();
    }

    /**
     * Shared by the window close box and the close button. While a run has closeButton disabled it
     * returns at once, so the dialog cannot be closed during a transfer; otherwise it stops the
     * reader, closes the link, shuts the executor down and disposes the dialog.
     */
    private void onClose() {
        if (!closeButton.isEnabled()) {
            return;
        }

        // An eight-element array of zeros is the stop signal ResponseReader checks for; putting it
        // on the queue wakes the blocked take so the thread can end.
        if (responseReader.isAlive()) {
            responseQueue.add(new int[8]);
        }

        // Close failures are only logged, so the dialog is still disposed when the link reports an
        // error.
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

        // shutdown lets the executor's worker finish any CommandTask still running and then end;
        // it does not interrupt that task.
        executor.shutdown();

        setVisible(false);
        dispose();
    }

    /**
     * Static so the static ResponseReader can reach it; the connection is handed this queue in the
     * constructor and ResponseReader takes arrays from it in arrival order.
     */
    private static final BlockingQueue<int[]> responseQueue = new LinkedBlockingQueue<>();

    // Поток слушатель
    private static final class ResponseReader extends Thread {

        /**
         * Holds the latest array taken from the queue. Each exchange first sets it to {-1},
         * meaning no reply yet, then polls until it differs or time runs out. It is volatile
         * because the executor worker, the run thread and the event thread all read or write it.
         */
        public static volatile int[] lastResponse = new int[0];

        @Override
        public final void run() {
            // Blocks on take until an array arrives. Each array, the stop sentinel included,
            // becomes lastResponse before the zero check, so a poller can briefly see the
            // sentinel.
            while (!this.isInterrupted()) {
                try {
                    lastResponse = responseQueue.take();
                    log.warn("принято: \r\n<<<{}\r\n", formatBytes(lastResponse));
                    if (Arrays.equals(lastResponse, new int[8])) {
                        break;
                    }
                } catch (InterruptedException ex) {
                    // An interrupt also ends the loop, leaving lastResponse at its last value.
                    break;
                }
            }
        }
    }

    // Потоки отправки с проверкой ожидания ответа
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Runs one CommandTask on a fresh single-thread executor and waits at most two seconds for its
     * result. The previous executor is shut down, which does not stop a task still running on it.
     * On timeout the future is cancelled with interruption, and on timeout, interruption or task
     * failure the caller gets {-1}, which never equals the exact replies such as {0x11} that
     * callers compare against. The calling thread blocks for up to two seconds.
     */
    private int[] sendCommand(final int[] command) {
        executor.shutdown();
        executor = Executors.newSingleThreadExecutor();
        Future<int[]> future = executor.submit(new CommandTask(command));

        try {
            // The task sleeps 20 or 50 ms and then polls for up to another 2000 ms, so with no
            // reply this two-second limit is reached first and the future is cancelled while the
            // task is still polling.
            return future.get(2, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            log.error("Истекло время выделенное комманде!!!");
        } catch (InterruptedException ex) {
            log.error("InterruptedException:", ex);
        } catch (ExecutionException ex) {
            log.error("ExecutionException:", ex);
        }
        return new int[]{-1};
    }

    /**
     * Performs one send-and-wait exchange for sendCommand on the executor thread; its result is
     * whatever lastResponse holds when it stops waiting.
     */
    private final class CommandTask implements Callable<int[]> {

        private final int[] command;

        public CommandTask(int[] command) {
            this.command = command;
        }

        /**
         * Clears lastResponse, sends the command, pauses, then polls every 20 ms for up to 2000 ms
         * until ResponseReader stores something other than {-1}. Any exception from the send is
         * logged and the current lastResponse, usually still {-1}, is returned.
         */
        private int[] execute() {
            try {
                // Cleared before sending so an earlier reply still in lastResponse is not taken as
                // the answer to this command.
                ResponseReader.lastResponse = new int[]{-1};

                connection.send(command);

                // Among this dialog's commands only the 257-element page frame built in the run
                // action is longer than 255, so page data gets 50 ms before polling starts and
                // short commands 20 ms.
                if (command.length > 255){
                    Thread.sleep(50);
                } else {
                    Thread.sleep(20);
                }
                // ожидаем до 2 секунд
                for (long abort = System.currentTimeMillis() + 2000; Arrays.equals(ResponseReader.lastResponse, new int[]{-1}) && abort > System.currentTimeMillis();) {
                    // An interrupt from future.cancel lands in this catch and is ignored, so a
                    // cancelled task keeps polling until its own deadline.
                    try {
                        Thread.sleep(20);
                    } catch (Exception ex) {
                    }
                }
                // Only logs; the {-1} is still returned, and callers treat it as a failed reply.
                if (ResponseReader.lastResponse[0] == -1) {
                    log.error("Вышло время ожидания ответа!");
                }

            } catch (Exception ex) {
                log.error("", ex);
            }
            // Reads the shared field again, so a reply stored just after the loop ended is
            // returned as well.
            return ResponseReader.lastResponse;
        }

        @Override
        public final int[] call() {
            return execute();
        }

    }

    /**
     * Sends the single byte 0xAF without waiting for a reply, pauses 100 ms and, on a serial link,
     * begins a new session. lastResponse is cleared first, so any reply to 0xAF is what the next
     * poller sees. Any failure, including a null connection, is caught and logged. It runs after a
     * failed switch to the loader and at the end of every run.
     */
    private static void sendReset() {
        try {
            ResponseReader.lastResponse = new int[]{-1};

            connection.send(new int[]{0xAF});

            Thread.sleep(100);

            if (connection instanceof SerialConnection) {
                ((SerialConnection) connection).beginSession();
            }
        } catch (Exception ex) {
            log.error("", ex);
        }

    }

    /**
     * Probes the controller and sets mode, testPassed, the status text and which run controls are
     * enabled. The probe is queued with invokeLater and runs later on the event thread, so FINISH
     * TEST is logged before any command is sent. Called from the constructor and again after the
     * reset and address actions.
     */
    private void startTest() {
        if (connection != null) {
            try {
                // When isReady is false or throws, testPassed and the control states keep their
                // previous values and only a red connection error is shown.
                if (connection.isReady()) {

                    statusLabel.setText("<html><b>Проверьте состояние стенда!");
                    statusLabel.setForeground(Color.BLUE);

                    log.debug("START TEST");

                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public final void run() {
                            boolean success = false;

                            // A serial link begins a session before the first probe; the session
                            // is ended again only if the first reply is not the normal-mode one.
                            if (connection instanceof SerialConnection) {
                                ((SerialConnection) connection).beginSession();
                            }

                            // A 0x12 probe answered with exactly {0x19} is treated as normal mode,
                            // mode 0; any other reply, the {-1} timeout included, falls through to
                            // a second probe.
                            if (Arrays.equals(sendCommand(new int[]{0x12}), new int[]{0x19})) {
                                mode = 0;
                                addressPanel.setVisible(true);
                                log.info("Блок управления в стандартном режиме ...");

                                int[] resp = sendCommand(new int[]{0x10});

                                // A version reply must start with 0x70 and hold at least seven
                                // values; elements 2 to 5 are printed in decimal. For example
                                // {0x70, 0, 3, 14, 6, 21, 0} shows v3 14.6.2021.
                                if (resp[0] == 0x70 && resp.length >= 7) {
                                    statusLabel.setText(String.format(
                                            "<html><p>Блок управления в стандартном режиме... <br>Прошивка: v%s %s.%s.20%s&nbsp;</html>",
                                            resp[2], resp[3], resp[4], resp[5]));
                                } else {
                                    statusLabel.setText("Блок управления в стандартном режиме ...");
                                }

                                statusLabel.setForeground(Color.GREEN.darker());

                                success = true;
                            } else {
                                // Before the second probe a serial session is ended; a reply of
                                // exactly {0x18} is treated as loader mode, mode 1, where the
                                // address panel is hidden.
                                if (connection instanceof SerialConnection) {
                                    ((SerialConnection) connection).endSession();
                                }

                                if (Arrays.equals(sendCommand(new int[]{0x12}), new int[]{0x18})) {
                                    mode = 1;
                                    log.info("Блок управления в режиме загрузчика ...");

                                    addressPanel.setVisible(false);

                                    // Seven 0xA8 queries with different second bytes. Their
                                    // replies are only shown as hex in the status label, with P4
                                    // and P5 each combining two replies, and they do not affect
                                    // success.
                                    int[] resp1 = sendCommand(new int[]{0xA8, 0x44});
                                    int[] resp2 = sendCommand(new int[]{0xA8, 0x4D});
                                    int[] resp3 = sendCommand(new int[]{0xA8, 0x47});
                                    int[] resp4 = sendCommand(new int[]{0xA8, 0xA4});
                                    int[] resp5 = sendCommand(new int[]{0xA8, 0xA7});
                                    int[] resp6 = sendCommand(new int[]{0xA8, 0xAA});
                                    int[] resp7 = sendCommand(new int[]{0xA8, 0xAD});

                                    // A null foreground makes the label take its parent's colour,
                                    // while the inline HTML font tags colour the two lines.
                                    statusLabel.setForeground(null);
                                    statusLabel.setText(
                                            "<html><font color=green><b>Блок управления в режиме загрузчика ...</font><br>"
                                            + String.format(
                                                    "<font color=blue>P1: %s, P2: %s, P3: %s, P4: %s %s, P5: %s %s",
                                                    formatBytes(resp1), formatBytes(resp2), formatBytes(resp3), formatBytes(resp4), formatBytes(resp5),
                                                    formatBytes(resp6), formatBytes(resp7)));

                                    success = true;
                                }
                            }

                            // Neither probe matched: mode keeps its earlier value and testPassed
                            // becomes false below, which disables the run controls.
                            if (!success) {
                                log.error("Блок управления не отвечает ...");
                                statusLabel.setText("<html><b>Блок управления не отвечает ...");
                                statusLabel.setForeground(Color.RED);
                            }

                            testPassed = success;

                            // Controls are enabled only when a file is selected and this probe
                            // succeeded, so with no .dat file even a successful probe leaves them
                            // disabled.
                            fileSelector.setEnabled(fileSelector.getSelectedIndex() >= 0 && testPassed);

                            runButton.setEnabled(fileSelector.getSelectedIndex() >= 0 && testPassed);
                            testCheckBox.setEnabled(fileSelector.getSelectedIndex() >= 0 && testPassed);
                            writeCheckBox.setEnabled(fileSelector.getSelectedIndex() >= 0 && testPassed);
                        }
                    });

                    log.debug("FINISH TEST");
                } else {
                    statusLabel.setText("<html><b>Невозможно подключиться к стенду! Проверьте соединение.");
                    statusLabel.setForeground(Color.RED);
                }
            } catch (Exception ex) {
                log.error("", ex);
                statusLabel.setText("<html><b>Невозможно подключиться к стенду! Проверьте параметры подключения.");
                statusLabel.setForeground(Color.RED);
            }
        }
    }

    /**
     * Renders each value as 0x followed by its upper-case hex digits, separated by spaces. For
     * example {0x11, 255} gives 0x11 0xFF, the timeout marker {-1} gives 0xFFFFFFFF, and an empty
     * array gives an empty string.
     */
    public static String formatBytes(int[] b) {
        StringBuilder sb = new StringBuilder();
        for (int l : b) {
            sb.append(" 0x").append(Integer.toHexString(l).toUpperCase());
        }

        return sb.toString().trim();
    }

    /**
     * All components are created in initComponents, which the constructor calls before it uses any
     * of them.
     */
    private JButton closeButton;
    private JButton runButton;
    private JComboBox<String> fileSelector;
    private JCheckBox writeCheckBox;
    private JCheckBox testCheckBox;

    private JButton resetButton;
    private JButton sendAddressButton;
    private JLabel fileLabel;
    /**
     * Holds the three hex byte fields and their send button; made visible only when the probe
     * finds normal mode.
     */
    private JPanel addressPanel;
    private JProgressBar testProgressBar;
    private JProgressBar writeProgressBar;
    private JSeparator separatorBeforeTest;
    private JSeparator separatorTop;
    private JSeparator separatorBottom;
    private JTextField byteField1;
    private JTextField byteField2;
    private JTextField byteField3;
    private JLabel statusLabel;
    private JLabel messageLabel;

    /**
     * Creates the components, places them on a GridBagLayout and wires their listeners, which call
     * back into onClose, startTest and sendCommand.
     */
    private void initComponents() {
        // Inside the anonymous listeners this refers to the listener, so dlg is used to reach the
        // dialog's onClose.
        final FirmwareUpdateDialog dlg = this;

        statusLabel = new JLabel();
        separatorTop = new JSeparator();
        fileLabel = new JLabel();
        fileSelector = new JComboBox<>();
        separatorBeforeTest = new JSeparator();
        testCheckBox = new JCheckBox();
        testProgressBar = new JProgressBar();
        writeCheckBox = new JCheckBox();
        writeProgressBar = new JProgressBar();
        runButton = new JButton();
        messageLabel = new JLabel();
        separatorBottom = new JSeparator();
        closeButton = new JButton();
        resetButton = new JButton();
        addressPanel = new JPanel();
        byteField1 = new JTextField();
        byteField2 = new JTextField();
        byteField3 = new JTextField();
        sendAddressButton = new JButton();

        //======== this ========
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        setTitle("Обновление прошивки:");
        // The default close operation does nothing, so the close box acts only through onClose,
        // which ignores it while a run has closeButton disabled.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dlg.onClose();
            }
        });
        Container contentPane = getContentPane();

        //---- statusLabel ----
        GridBagLayout layout = new GridBagLayout();
        // Columns 0 and 2 hold components, with a 5-pixel gap column between them. Rows alternate
        // between content at even indexes 0 to 24 and 5-pixel gaps at odd ones, 25 entries in all;
        // the address panel sits in row 0, the status label in row 2 and the close and reset
        // buttons in row 24.
        layout.columnWidths = new int[]{0, 5, 0};
        layout.rowHeights = new int[] {0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
        contentPane.setLayout(layout);

        statusLabel.setText("...");
        statusLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        // The status label spans all three columns and gets 128 pixels of extra width.
        contentPane.add(statusLabel, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 3, 0, 3), 128, 0));

        //---- separatorTop ----
        contentPane.add(separatorTop, new GridBagConstraints(0, 4, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 0, 3), 0, 0));

        //---- fileLabel ----
        fileLabel.setText("Файл прошивки:");
        contentPane.add(fileLabel, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.WEST, GridBagConstraints.NONE,
                new Insets(3, 3, 0, 3), 0, 0));

        //---- fileSelector ----
        fileSelector.setEnabled(false);
        // Keeps the run controls in step with the selection, using the same rule as startTest, so
        // reselecting cannot enable them while testPassed is false.
        fileSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                runButton.setEnabled(fileSelector.getSelectedIndex() >= 0 && testPassed);
                testCheckBox.setEnabled(fileSelector.getSelectedIndex() >= 0 && testPassed);
                writeCheckBox.setEnabled(fileSelector.getSelectedIndex() >= 0 && testPassed);
            }
        });
        contentPane.add(fileSelector, new GridBagConstraints(2, 6, 1, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(3, 3, 0, 3), 0, 0));

        //---- separatorBeforeTest ----
        contentPane.add(separatorBeforeTest, new GridBagConstraints(0, 8, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 0, 3), 0, 0));

        //---- testCheckBox ----
        testCheckBox.setText("Тестировать");
        // Disabled until startTest reports a successful probe with a file selected.
        testCheckBox.setEnabled(false);
        contentPane.add(testCheckBox, new GridBagConstraints(0, 10, 3, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 0, 3), 0, 0));

        //---- testProgressBar ----
        contentPane.add(testProgressBar, new GridBagConstraints(0, 12, 3, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 3, 0, 3), 16, 16));

        //---- writeCheckBox ----
        writeCheckBox.setText("Записать");
        writeCheckBox.setEnabled(false);
        contentPane.add(writeCheckBox, new GridBagConstraints(0, 14, 3, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 0, 3), 0, 0));

        //---- writeProgressBar ----
        contentPane.add(writeProgressBar, new GridBagConstraints(0, 16, 3, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH,
                new Insets(0, 3, 0, 3), 16, 16));

        //---- runButton ----
        runButton.setText("Выполнить");
        runButton.setEnabled(false);
        // Validates the choice on the event thread, disables every control including closeButton,
        // then performs the whole transfer on a new thread: switch the controller into the loader,
        // run the test pass and the write pass if ticked, send a reset and re-enable the controls.
        runButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // These checks return before anything is sent; the message label names what is
                // missing and focus moves to the control to change.
                if (fileSelector.getSelectedIndex() < 0){
                    messageLabel.setText("Укажите файл!");
                    messageLabel.setForeground(Color.RED);
                    fileSelector.requestFocusInWindow();
                    return;
                }

                if (!writeCheckBox.isSelected() && !testCheckBox.isSelected()){
                    messageLabel.setText("Укажите режим загрузки!");
                    messageLabel.setForeground(Color.RED);
                    testCheckBox.requestFocusInWindow();
                    return;
                }

                // A name relative to the working directory, the same directory the constructor
                // listed; getCanonicalPath is used only for the log line.
                final File file = new File((String) fileSelector.getSelectedItem());
                try {
                    log.info("Запуск загрузки: {}", file.getCanonicalPath());
                } catch (IOException ex) {
                    log.error("", ex);
                }

                // With closeButton disabled onClose refuses to close, so the dialog stays open
                // until the worker re-enables the button.
                closeButton.setEnabled(false);
                runButton.setEnabled(false);
                fileSelector.setEnabled(false);
                testCheckBox.setEnabled(false);
                writeCheckBox.setEnabled(false);

                // Runs off the event thread, so its sleeps and sendCommand waits do not hold up
                // event handling.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        testProgressBar.setValue(0);
                        writeProgressBar.setValue(0);

                        try {
                            ResponseReader.lastResponse = new int[]{-1};

                            // Only in normal mode is 0x56 0xAA sent, with no wait for a reply; in
                            // loader mode the code goes straight on to the 0x12 probes.
                            if (mode == 0) {
                                connection.send(new int[]{0x56, 0xAA});
                            }

                            Thread.sleep(500);

                            // The serial session is ended before probing, the same order startTest
                            // uses before it expects the loader reply {0x18}.
                            if (connection instanceof SerialConnection) {
                                ((SerialConnection) connection).endSession();
                            }

                            Thread.sleep(100);

                            ResponseReader.lastResponse = new int[]{-1};

                            // Up to ten 0x12 probes, each waiting up to 1000 ms in 50 ms steps,
                            // stop at the first reply equal to {0x18}. lastResponse is not cleared
                            // between probes, so after any other reply the later waits end at
                            // once; with no reply at all this takes about ten seconds.
                            for (int i = 0; i < 10; i++) {
                                connection.send(new int[]{0x12});

                                int k = 0;
                                for (long abort = System.currentTimeMillis() + 1000; Arrays.equals(ResponseReader.lastResponse, new int[]{-1}) && abort > System.currentTimeMillis(); k++) {
                                    Thread.sleep(50);
                                    log.debug("{}", k);
                                }

                                if (Arrays.equals(ResponseReader.lastResponse, new int[]{0x18})) {
                                    break;
                                }
                            }

                            // If the loader never answered, the cause is logged and a reset is
                            // sent, but the selected passes below still run.
                            if (!Arrays.equals(ResponseReader.lastResponse, new int[]{0x18})) {
                                if (ResponseReader.lastResponse[0] == -1) {
                                    log.error("Вышло время ожидания ответа!");
                                } else {
                                    log.error("Непонятный ответ стенда - {}", formatBytes(ResponseReader.lastResponse));
                                }
                                sendReset();
                            }
                        } catch (Exception ex) {
                            log.error("", ex);
                        }

                        // Test pass: wflag is false, so each page that is not blank is set, sent
                        // and checksum-checked, but none of the flash commands 0xA7, 0xA9, 0xAC or
                        // 0xAD is sent.
                        if (testCheckBox.isSelected()) {
                            try (Scanner scanner = new Scanner(file)) {
                                final boolean wflag = false;
                                final JProgressBar progressBar = testProgressBar;

                                final byte[] data4Check = new byte[256 * 256];
                                for (int i = 0; i < data4Check.length; i++) {
                                    data4Check[i] = (byte) 0xFF;
                                }

                                // Any text in errMsg stops the page loop and suppresses the
                                // success message; each failure appends to it and breaks out.
                                final StringBuilder errMsg = new StringBuilder();

                                // pcnt is the page being filled and lpcnt the last page set on the
                                // controller; cnt2 counts bytes within the page, k is the next
                                // slot in data4SP and total sums the page's bytes. Starting at -1
                                // makes the first byte open page 0.
                                int pcnt = -1;
                                int lpcnt = -1;
                                int cnt2 = -1;
                                int k = 0;
                                int total = 0;
                                // One frame: slot 0 holds the 0xA2 header and slots 1 to 256 hold
                                // the page's 256 data bytes.
                                int[] data4SP = new int[257];

                                boolean idCheckDisabled = false;
                                if (errMsg.length() == 0) {
                                    // The controller must answer 0xAB 0xBB with exactly {0x11}
                                    // before any page is sent; otherwise errMsg is set and the
                                    // loop below never runs.
                                    idCheckDisabled = Arrays.equals(sendCommand(new int[]{0xAB, 0xBB}), new int[]{0x11});
                                    if (!idCheckDisabled) {
                                        errMsg.append("Не удалось отключить проверку идентификатора контроллера!");
                                        messageLabel.setText("Не удалось отключить проверку идентификатора контроллера!");
                                        messageLabel.setForeground(Color.RED);
                                    }
                                }

                                // Reads the file line by line as hex text, two characters per
                                // byte; an odd trailing character on a line is ignored and a
                                // non-hex pair throws NumberFormatException, caught below. At most
                                // 240 pages, 0 to 0xEF, are handled.
                                while (errMsg.length() == 0 && scanner.hasNextLine() && pcnt <= 0xEF) {
                                    String data = scanner.nextLine();
                                    byte[] mas = new byte[data.length() / 2];

                                    for (int i = 0; i < mas.length; i++) {
                                        cnt2++;
                                        int b = Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
                                        // Every 256th byte starts a new page. Worked: the first
                                        // byte makes cnt2 0 and opens page 0, bytes 0 to 255 fill
                                        // slots 1 to 256, and byte 256 brings cnt2 to 256 and
                                        // opens page 1. Reaching page 0xF0 stops the reading.
                                        if (cnt2 % 256 == 0) {
                                            if (++pcnt > 0xEF) {
                                                break;
                                            }
                                        }

                                        // On a new page the controller is told the page number,
                                        // the frame is refilled with -1 and given its header, and
                                        // k restarts at slot 1 before this byte is stored.
                                        if (pcnt != lpcnt) {
                                            lpcnt = pcnt;
                                            cnt2 = 0;
                                            k = 0;
                                            total = 0;
                                            //обновить строку
                                            log.info("Установка страницы № {}", pcnt);
                                            messageLabel.setText(String.format("Запись страницы № %s", pcnt));
                                            messageLabel.setForeground(Color.BLUE);

                                            // set page
                                            if (!Arrays.equals(sendCommand(new int[]{0xA5, pcnt}), new int[]{0x11})) {
                                                errMsg.append("Не удалось установить страницу!");
                                                messageLabel.setText(String.format("Не удалось установить страницу № %s!", pcnt));
                                                messageLabel.setForeground(Color.RED);
                                                break;
                                            }

                                            // clean buffer
                                            for (int j = 0; j < data4SP.length; j++) {
                                                data4SP[j] = -1;
                                            }
                                            data4SP[0] = 0xA2;
                                            k = 1;
                                        }

                                        // k wraps to 0 just after slot 256 is written, which
                                        // signals that the frame holds a full page.
                                        data4SP[k] = b;
                                        k++;
                                        k %= 257;
                                        total += b;

                                        if (k == 0) {
                                            // Each byte is at most 255, so only a page of 256
                                            // bytes all equal to 0xFF sums to 256 × 255 = 65280 =
                                            // 0xFF00; such a page is skipped with no data,
                                            // checksum or flash command sent. A trailing page with
                                            // fewer than 256 bytes never wraps k, so it is not
                                            // sent either.
                                            if (total != 0xFF00) {
                                                // set data for page
                                                if (!Arrays.equals(sendCommand(data4SP), new int[]{0x11})) {
                                                    errMsg.append("Не удалось передать данные для записи страницы!");
                                                    messageLabel.setText(String.format("Не удалось передать данные для записи страницы #%s!", pcnt));
                                                    messageLabel.setForeground(Color.RED);
                                                    break;
                                                }

                                                // read and compare checksum from slave and master
                                                int checkSum1 = sendCommand(new int[]{0xA6})[0];
                                                // The controller's reply to 0xA6 is compared with
                                                // the low byte of the page sum; for example a sum of
                                                // 0x1234 expects 0x34. A timeout yields -1 here and
                                                // so a mismatch.
                                                int checkSum2 = total & 0xFF;
                                                log.info("checkSum1 {}, checkSum2 {}", checkSum1, checkSum2);
                                                if (checkSum1 != checkSum2) {
                                                    log.error("checkSum1 {}, checkSum2 {}", checkSum1, checkSum2);
                                                    errMsg.append("Контрольная сумма страницы № ").append(pcnt).append(" не совпадает!");
                                                    messageLabel.setText(String.format("Контрольная сумма страницы № %s не совпадает!", pcnt));
                                                    messageLabel.setForeground(Color.RED);
                                                    break;
                                                }

                                                // Constant false in this pass, so this block is
                                                // skipped; the write pass sets it true.
                                                if (wflag) {
                                                    // sign for write to flash
                                                    log.warn("Подтвеждение записи ...");

                                                    if (!Arrays.equals(sendCommand(new int[]{0xa7}), new int[]{0x11})) {
                                                        errMsg.append("Не удалось снять с предохранителя!");
                                                        messageLabel.setText("Не удалось снять с предохранителя!");
                                                        messageLabel.setForeground(Color.RED);
                                                        break;
                                                    }

                                                    // confirm write to flash
                                                    if (!Arrays.equals(sendCommand(new int[]{0xA9, total & 0xFF}), new int[]{0x11})) {
                                                        errMsg.append("Не удалось подтвердить запись страницы № ").append(pcnt).append("!");
                                                        messageLabel.setText(String.format("Не удалось подтвердить запись страницы №%s!", pcnt));
                                                        messageLabel.setForeground(Color.RED);
                                                        break;
                                                    }

                                                    // set flag of begin write to flash
                                                    if (pcnt == 0 && lpcnt == 0 && !Arrays.equals(sendCommand(new int[]{0xAC}), new int[]{0x11})) {
                                                        errMsg.append("Не удалось установить флаг начала прожига!");
                                                        messageLabel.setText(String.format("Не удалось установить флаг начала прожига! Страница №%s!", pcnt));
                                                        messageLabel.setForeground(Color.RED);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Percent of the 240 pages, where page 239 shows 100; for
                                    // example page 119 gives (int) (11900 / 239.0) = 49. Updated
                                    // once per line read.
                                    progressBar.setValue((int) (pcnt * 100 / 239.0));
                                }


                                // The completion flag 0xAD follows the last page only in the write
                                // pass and only when no step failed.
                                if (wflag && errMsg.length() == 0) {
                                    // set flag: complete write to flash
                                    if (!Arrays.equals(sendCommand(new int[]{0xAD}), new int[]{0x11})) {
                                        errMsg.append("Не удалось установить флаг завершения прожига!");
                                        messageLabel.setText("Не удалось установить флаг завершения прожига!");
                                        messageLabel.setForeground(Color.RED);
                                    }
                                }

                                // Success is reported only with errMsg empty; otherwise the label
                                // keeps the failure text set where the pass stopped.
                                if (errMsg.length() == 0) {
                                    progressBar.setValue(100);
                                    messageLabel.setText("Прожиг завершено успешно!");
                                    messageLabel.setForeground(Color.GREEN.darker());
                                } else {
                                    log.error("{}", errMsg.toString());
                                }
                            } catch (FileNotFoundException | NumberFormatException ex) {
                                log.error("", ex);
                                messageLabel.setText("Не удалось прочитать файл прошивки!");
                                messageLabel.setForeground(Color.RED);
                            }
                        }

                        // Write pass: the same page loop as the test pass with wflag true, so
                        // after each page's checksum matches it also sends the flash commands.
                        // When both boxes are ticked it runs after the test pass, reopening the
                        // file and sending 0xAB 0xBB again.
                        if (writeCheckBox.isSelected()) {
                            try (Scanner scanner = new Scanner(file)) {
                                final boolean wflag = true;
                                final JProgressBar progressBar = writeProgressBar;

                                final byte[] data4Check = new byte[256 * 256];
                                for (int i = 0; i < data4Check.length; i++) {
                                    data4Check[i] = (byte) 0xFF;
                                }

                                final StringBuilder errMsg = new StringBuilder();

                                int pcnt = -1;
                                int lpcnt = -1;
                                int cnt2 = -1;
                                int k = 0;
                                int total = 0;
                                int[] data4SP = new int[257];

                                boolean idCheckDisabled = false;
                                if (errMsg.length() == 0) {
                                    idCheckDisabled = Arrays.equals(sendCommand(new int[]{0xAB, 0xBB}), new int[]{0x11});
                                    if (!idCheckDisabled) {
                                        errMsg.append("Не удалось отключить проверку идентификатора контроллера!");
                                        messageLabel.setText("Не удалось отключить проверку идентификатора контроллера!");
                                        messageLabel.setForeground(Color.RED);
                                    }
                                }

                                // Same paging as the test pass: 256 bytes per page, pages 0 to
                                // 0xEF, one progress update per line.
                                while (errMsg.length() == 0 && scanner.hasNextLine() && pcnt <= 0xEF) {
                                    String data = scanner.nextLine();
                                    byte[] mas = new byte[data.length() / 2];

                                    for (int i = 0; i < mas.length; i++) {
                                        cnt2++;
                                        int b = Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
                                        if (cnt2 % 256 == 0) {
                                            if (++pcnt > 0xEF) {
                                                break;
                                            }
                                        }

                                        if (pcnt != lpcnt) {
                                            lpcnt = pcnt;
                                            cnt2 = 0;
                                            k = 0;
                                            total = 0;
                                            //обновить строку
                                            log.info("Установка страницы № {}", pcnt);
                                            messageLabel.setText(String.format("Запись страницы № %s", pcnt));
                                            messageLabel.setForeground(Color.BLUE);

                                            // set page
                                            if (!Arrays.equals(sendCommand(new int[]{0xA5, pcnt}), new int[]{0x11})) {
                                                errMsg.append("Не удалось установить страницу!");
                                                messageLabel.setText(String.format("Не удалось установить страницу № %s!", pcnt));
                                                messageLabel.setForeground(Color.RED);
                                                break;
                                            }

                                            // clean buffer
                                            for (int j = 0; j < data4SP.length; j++) {
                                                data4SP[j] = -1;
                                            }
                                            data4SP[0] = 0xA2;
                                            k = 1;
                                        }

                                        data4SP[k] = b;
                                        k++;
                                        k %= 257;
                                        total += b;

                                        if (k == 0) {
                                            // Pages made only of 0xFF bytes are skipped here too,
                                            // so they get no confirmation step.
                                            if (total != 0xFF00) {
                                                // set data for page
                                                if (!Arrays.equals(sendCommand(data4SP), new int[]{0x11})) {
                                                    errMsg.append("Не удалось передать данные для записи страницы!");
                                                    messageLabel.setText(String.format("Не удалось передать данные для записи страницы #%s!", pcnt));
                                                    messageLabel.setForeground(Color.RED);
                                                    break;
                                                }

                                                // read and compare checksum from slave and master
                                                int checkSum1 = sendCommand(new int[]{0xA6})[0];
                                                int checkSum2 = total & 0xFF;
                                                log.info("checkSum1 {}, checkSum2 {}", checkSum1, checkSum2);
                                                if (checkSum1 != checkSum2) {
                                                    log.error("checkSum1 {}, checkSum2 {}", checkSum1, checkSum2);
                                                    errMsg.append("Контрольная сумма страницы № ").append(pcnt).append(" не совпадает!");
                                                    messageLabel.setText(String.format("Контрольная сумма страницы № %s не совпадает!", pcnt));
                                                    messageLabel.setForeground(Color.RED);
                                                    break;
                                                }

                                                if (wflag) {
                                                    // sign for write to flash
                                                    log.warn("Подтвеждение записи ...");

                                                    // Each sent page with a matching checksum is
                                                    // followed by 0xA7 and then 0xA9 carrying the same
                                                    // low byte of the sum; a reply other than {0x11} to
                                                    // either one stops the pass.
                                                    if (!Arrays.equals(sendCommand(new int[]{0xa7}), new int[]{0x11})) {
                                                        errMsg.append("Не удалось снять с предохранителя!");
                                                        messageLabel.setText("Не удалось снять с предохранителя!");
                                                        messageLabel.setForeground(Color.RED);
                                                        break;
                                                    }

                                                    // confirm write to flash
                                                    if (!Arrays.equals(sendCommand(new int[]{0xA9, total & 0xFF}), new int[]{0x11})) {
                                                        errMsg.append("Не удалось подтвердить запись страницы № ").append(pcnt).append("!");
                                                        messageLabel.setText(String.format("Не удалось подтвердить запись страницы №%s!", pcnt));
                                                        messageLabel.setForeground(Color.RED);
                                                        break;
                                                    }

                                                    // set flag of begin write to flash
                                                    if (pcnt == 0 && lpcnt == 0 && !Arrays.equals(sendCommand(new int[]{0xAC}), new int[]{0x11})) {
                                                        errMsg.append("Не удалось установить флаг начала прожига!");
                                                        messageLabel.setText(String.format("Не удалось установить флаг начала прожига! Страница №%s!", pcnt));
                                                        messageLabel.setForeground(Color.RED);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    progressBar.setValue((int) (pcnt * 100 / 239.0));
                                }


                                // wflag is true here, so 0xAD is sent once after the loop when no
                                // step failed.
                                if (wflag && errMsg.length() == 0) {
                                    // set flag: complete write to flash
                                    if (!Arrays.equals(sendCommand(new int[]{0xAD}), new int[]{0x11})) {
                                        errMsg.append("Не удалось установить флаг завершения прожига!");
                                        messageLabel.setText("Не удалось установить флаг завершения прожига!");
                                        messageLabel.setForeground(Color.RED);
                                    }
                                }

                                if (errMsg.length() == 0) {
                                    progressBar.setValue(100);
                                    messageLabel.setText("Прожиг завершено успешно!");
                                    messageLabel.setForeground(Color.GREEN.darker());
                                } else {
                                    log.error("{}", errMsg.toString());
                                }
                            } catch (FileNotFoundException | NumberFormatException ex) {
                                log.error("", ex);
                                messageLabel.setText("Не удалось прочитать файл прошивки!");
                                messageLabel.setForeground(Color.RED);
                            }
                        }

                        // Sent after the passes whatever their outcome; every run control is then
                        // re-enabled, also when a pass failed or testPassed is false.
                        sendReset();

                        closeButton.setEnabled(true);
                        runButton.setEnabled(true);
                        fileSelector.setEnabled(true);
                        testCheckBox.setEnabled(true);
                        writeCheckBox.setEnabled(true);
                    }
                }).start();
            }
        });
        contentPane.add(runButton, new GridBagConstraints(0, 18, 3, 1, 0.0, 0.0,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(6, 6, 6, 6), 0, 0));

        //---- messageLabel ----
        messageLabel.setText("...");
        messageLabel.setBorder(new SoftBevelBorder(BevelBorder.LOWERED));
        // Weight 1 in both directions gives the message label any extra space, plus 64 pixels of
        // extra height.
        contentPane.add(messageLabel, new GridBagConstraints(0, 20, 3, 1, 1, 1,
                GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 3, 0, 3), 0, 64));

        //---- separatorBottom ----
        contentPane.add(separatorBottom, new GridBagConstraints(0, 22, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(6, 6, 6, 6), 0, 0));

        //---- closeButton ----
        closeButton.setText("Закрыть");
        closeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                dlg.onClose();
            }
        });
        contentPane.add(closeButton, new GridBagConstraints(2, 24, 1, 1, 0.0, 0.0,
                GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE,
                new Insets(0, 3, 3, 3), 0, 0));

        //---- resetButton ----
        resetButton.setBackground(new Color(255, 102, 51));
        resetButton.setForeground(new Color(255, 255, 0));
        resetButton.setText("Сброс загрузчика");
        // Depending on the mode the controller answers in, sends one of two command sequences and
        // then reprobes. In normal mode, {0x19}, 0x56 0xCC must return {0x11}; in the loader,
        // {0x18}, 0xAD and then 0xAF are sent with their replies ignored. The commands run on the
        // event thread through invokeLater, and the startTest call at the end queues its own probe
        // behind them.
        resetButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (connection != null) {
                    try {
                        if (connection.isReady()) {

                            statusLabel.setText("<html><b>Проверьте состояние стенда!");
                            statusLabel.setForeground(Color.BLUE);

                            log.debug("START TEST");

                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public final void run() {
                                    boolean success = false;

                                    if (connection instanceof SerialConnection) {
                                        ((SerialConnection) connection).beginSession();
                                    }

                                    if (Arrays.equals(sendCommand(new int[]{0x12}), new int[]{0x19})) {
                                        // Success needs exactly {0x11}; it only decides whether
                                        // the red no-answer message is shown.
                                        success = Arrays.equals(sendCommand(new int[]{0x56, 0xCC}), new int[]{0x11});
                                    } else {

                                        if (connection instanceof SerialConnection) {
                                            ((SerialConnection) connection).endSession();
                                        }

                                        if (Arrays.equals(sendCommand(new int[]{0x12}), new int[]{0x18})) {
                                            sendCommand(new int[]{0xAD});
                                            sendCommand(new int[]{0xAF});
                                            success = true;
                                        }
                                    }

                                    if (!success) {
                                        log.error("Блок управления не отвечает ...");
                                        statusLabel.setText("<html><b>Блок управления не отвечает ...");
                                        statusLabel.setForeground(Color.RED);
                                    }
                                }
                            });

                            log.debug("FINISH TEST");
                        } else {
                            statusLabel.setText("<html><b>Невозможно подключиться к стенду! Проверьте соединение.");
                            statusLabel.setForeground(Color.RED);
                        }
                    } catch (Exception ex) {
                        log.error("", ex);
                        statusLabel.setText("<html><b>Невозможно подключиться к стенду! Проверьте параметры подключения.");
                        statusLabel.setForeground(Color.RED);
                    }
                }

                // Called even when connection is null, in which case startTest does nothing.
                startTest();
            }
        });
        contentPane.add(resetButton, new GridBagConstraints(0, 24, 1, 1, 0.0, 0.0,
                GridBagConstraints.LINE_START, GridBagConstraints.NONE,
                new Insets(3, 3, 3, 3), 0, 0));

        //======== addressPanel ========
        {
            //---- byteField1 ----
            addressPanel.setLayout(new GridBagLayout());

            // Only the first field gets a two-column width; all three get a bold font two points
            // larger and centred text.
            byteField1.setColumns(2);
            byteField1.setFont(byteField1.getFont().deriveFont(byteField1.getFont().getStyle() | Font.BOLD, byteField1.getFont().getSize() + 2f));
            byteField1.setHorizontalAlignment(SwingConstants.CENTER);
            // The defaults 01, 00 and 00 are parsed as hex when the address is sent, giving the
            // bytes 1, 0 and 0.
            byteField1.setText("01");
            addressPanel.add(byteField1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 8, 0));

            //---- byteField2 ----
            byteField2.setFont(byteField2.getFont().deriveFont(byteField2.getFont().getStyle() | Font.BOLD, byteField2.getFont().getSize() + 2f));
            byteField2.setHorizontalAlignment(SwingConstants.CENTER);
            byteField2.setText("00");
            addressPanel.add(byteField2, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 8, 0));

            //---- byteField3 ----
            byteField3.setFont(byteField3.getFont().deriveFont(byteField3.getFont().getStyle() | Font.BOLD, byteField3.getFont().getSize() + 2f));
            byteField3.setHorizontalAlignment(SwingConstants.CENTER);
            byteField3.setText("00");
            addressPanel.add(byteField3, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 8, 0));

            //---- sendAddressButton ----
            sendAddressButton.setBackground(new Color(102, 255, 102));
            sendAddressButton.setText(">>>");
            // Switches the controller into the loader the same way the run action does, then sends
            // {0xA8, b1, b2, b3, 0x57} built from the three fields and expects {0x11}. The work
            // runs on the event thread through invokeLater, sleeps included, and startTest is
            // queued behind it to reprobe.
            sendAddressButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (connection != null) {
                        try {
                            if (connection.isReady()) {

                                log.debug("START TEST");

                                SwingUtilities.invokeLater(new Runnable() {
                                    @Override
                                    public final void run() {
                                        boolean res = false;

                                        if (connection instanceof SerialConnection) {
                                            ((SerialConnection) connection).beginSession();
                                        }

                                        // resp starts as {-1}, the value lastResponse is reset to,
                                        // so the wait loop below compares against it as the
                                        // no-reply marker.
                                        int[] resp = new int[]{-1};
                                        try {
                                            ResponseReader.lastResponse = new int[]{-1};

                                            if (mode == 0) {
                                                connection.send(new int[]{0x56, 0xAA});
                                            }

                                            Thread.sleep(500);

                                            if (connection instanceof SerialConnection) {
                                                ((SerialConnection) connection).endSession();
                                            }

                                            Thread.sleep(100);

                                            ResponseReader.lastResponse = new int[]{-1};
                                            // Same ten-try probe as the run action, each try
                                            // waiting up to one second for a reply.
                                            for (int i = 0; i < 10; i++) {
                                                connection.send(new int[]{0x12});

                                                int k = 0;
                                                // ожидаем секунду
                                                for (long abort = System.currentTimeMillis() + 1000; Arrays.equals(ResponseReader.lastResponse, resp) && abort > System.currentTimeMillis(); k++) {
                                                    Thread.sleep(50);
                                                    log.debug("{}", k);
                                                }

                                                if (Arrays.equals(ResponseReader.lastResponse, new int[]{0x18})) {
                                                    break;
                                                }
                                            }

                                            if (Arrays.equals(ResponseReader.lastResponse, new int[]{0x18})) {
                                                // For example fields 01, 00 and 00 send {0xA8, 0x01,
                                                // 0x00, 0x00, 0x57}. A field that is empty or not
                                                // hex throws NumberFormatException before this
                                                // command is sent, shown as an invalid-code message.
                                                resp = sendCommand(new int[]{
                                                    0xA8,
                                                    Integer.parseInt(byteField1.getText(), 16),
                                                    Integer.parseInt(byteField2.getText(), 16),
                                                    Integer.parseInt(byteField3.getText(), 16), 0x57
                                                });

                                                if (!Arrays.equals(resp, new int[]{0x11})) {
                                                    messageLabel.setText("Не удалось распознать ответ! (" + formatBytes(resp) + ")");
                                                    messageLabel.setForeground(Color.RED);
                                                } else {
                                                    res = true;
                                                }
                                            } else {
                                                // No {0x18} from the loader: only the log records
                                                // why, and no confirmation dialog appears.
                                                if (ResponseReader.lastResponse[0] == -1) {
                                                    log.error("Вышло время ожидания ответа!");
                                                } else {
                                                    log.error("Непонятный ответ стенда - {}", formatBytes(ResponseReader.lastResponse));
                                                }
                                            }
                                        } catch (NumberFormatException ex) {
                                            log.error("", ex);
                                            messageLabel.setText("Код указан неверно!");
                                            messageLabel.setForeground(Color.RED);
                                        } catch (final Exception ex) {
                                            log.error("", ex);
                                        }

                                        // Only a {0x11} reply shows the confirmation dialog and
                                        // clears the message label.
                                        if (res) {
                                            JOptionPane.showMessageDialog(null, "Код принят успешно!", "Обновление: ", JOptionPane.INFORMATION_MESSAGE);
                                            messageLabel.setText("");
                                        }
                                    }
                                });

                                log.debug("FINISH TEST");
                            } else {
                                statusLabel.setText("<html><b>Невозможно подключиться к стенду! Проверьте соединение.");
                                statusLabel.setForeground(Color.RED);
                            }
                        } catch (Exception ex) {
                            log.error("", ex);
                            statusLabel.setText("<html><b>Невозможно подключиться к стенду! Проверьте параметры подключения.");
                            statusLabel.setForeground(Color.RED);
                        }

                        // Queued after the runnable above, so the reprobe follows the address
                        // exchange.
                        startTest();
                    }
                }
            });
            addressPanel.add(sendAddressButton, new GridBagConstraints(3, 0, 1, 1, 1, 0.0,
                    GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
        }
        // The address panel takes row 0, above the status label, across all three columns.
        contentPane.add(addressPanel, new GridBagConstraints(0, 0, 3, 1, 0.0, 0.0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        setSize(new Dimension(324, 469));
        setLocationRelativeTo(null);

        // Hidden until a probe finds normal mode; startTest hides it again when it finds the
        // loader.
        addressPanel.setVisible(false);
    }

}
