/*
 * Runs the injector bench window. It loads every injector row once and fills the injector combo;
 * on each choice, select() reloads the static TestPlan.data list behind the table and the model
 * combo for that injector. Action buttons start SwingWorker jobs through start(), which first
 * stops the once-a-second status poll and waits for any poll still queued, then redraws the table
 * and restores polling when the job is done. RefreshTick queues the poll on the single-thread
 * executor and the active flag gates it, so polls and a running job do not share the bench. Jobs
 * read the current injector, the ticked channels and the selected plan at the moment their button
 * is clicked.
 */
package app.ui.manual;

import config.ConfigStore;

import app.injector.CommandSender2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.table.AbstractTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.DecimalCellRenderer;
import ui.Injector;
import ui.InjectorModel;
import ui.NumberUtil;
import ui.StatusCellRenderer;
import ui.TestPlan;
import ui.firmware.FirmwareUpdateDialog;
import ui.gaure.Power;
import ui.test.DigitPanel;
import ui.test.FrTestSettings;
import ui.test.InjectorTestWorker;
import ui.test.ReportExporter;
import ui.test.SensorPanel;
import ui.test.TestRunWorker;
import ui.test.VisualCheckWorker;

// The injector window: the injectors of the database, the chosen one's plans, the channels and the bench's test jobs.
public class FrMainManual extends JFrame {
    private static final Logger LOG = LoggerFactory.getLogger(FrMainManual.class);
    /**
     * Header texts by column index; the table shows only the first 7 + channelCount of them, so
     * with one channel the last three are not shown.
     */
    private static final String[] COLUMNS = {"", "Тест", "Давление", "Импульс", "Частота", "Налив", "Допуск", "Форс. 1", "Форс. 2", "Форс. 3", "Форс. 4"};

    /**
     * Read by each RefreshTick firing: while false, no poll is queued. quiet() clears it, and it
     * is set again when a job finishes, when a job cannot be built, or after the firmware dialog.
     */
    boolean active;
    boolean busy;
    /**
     * One worker thread, so polls run one after another in submission order; quiet() relies on
     * this, since its empty task can only run after every poll queued before it.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Talks to the bench on the port named by the PORT setting, read once when the window is
     * built.
     */
    final CommandSender2 cs = new CommandSender2(ConfigStore.get("PORT"));
    /**
     * Loaded once; its order matches the injector combo's items, which select() relies on to turn
     * the combo index into an injector.
     */
    final List<Injector> injectors = Injector.loadAll();
    /**
     * Set only by select(); jobs, the model combo listener and the export and C3I actions use it,
     * so it is null until the combo first selects an entry.
     */
    Injector injector;
    /**
     * Last tank temperature pushed by the bench listener, shown by refresh() in the status line.
     */
    private double temperature;
    /**
     * 1 when CHANEL_COUNT is missing, empty or contains the digit 1 anywhere, otherwise 4: "4"
     * gives 4, "14" and "1" give 1, "2" gives 4.
     */
    final int channelCount = ConfigStore.get("CHANEL_COUNT") == null || ConfigStore.get("CHANEL_COUNT").isEmpty()
            || ConfigStore.get("CHANEL_COUNT").contains("1") ? 1 : 4;

    final JComboBox<String> injectorCombo = new JComboBox<>();
    final JComboBox<InjectorModel> modelCombo = new JComboBox<>();
    final JComboBox<String> isaCombo = new JComboBox<>(new String[]{"110 V", "120 V", "130 V", "140 V", "150 V"});
    /**
     * Starts at the Integer 60; the ISA button reads its value as a Number.
     */
    final JFormattedTextField isaTimeField = new JFormattedTextField(60);
    /**
     * All four checkboxes and sensor panels are always created, even when only one channel is
     * shown, so ticks() and the workers can index them 0 to 3.
     */
    final JCheckBox[] channels = new JCheckBox[4];
    final SensorPanel[] panels = new SensorPanel[4];
    final Power power = new Power();
    final JLabel pressureLabel = new JLabel(" ");
    final JLabel statusLabel = new JLabel(" ");
    /**
     * One-column grid, so the buttons appear top to bottom in the order action() adds them.
     */
    final JPanel actions = new JPanel(new GridLayout(0, 1, 3, 3));
    /**
     * Reads TestPlan.data on every call, so after a reload or a job the table must be told with
     * fireTableDataChanged, as select() and start() do.
     */
    final AbstractTableModel model = new AbstractTableModel() {
        @Override
        public int getRowCount() {
            return TestPlan.data.size();
        }

        @Override
        public int getColumnCount() {
            // Seven plan columns plus one result column per channel: 8 with one channel, 11 with
            // four, matching the length of COLUMNS.
            return 7 + channelCount;
        }

        @Override
        public String getColumnName(int column) {
            return COLUMNS[column];
        }

        @Override
        public Class<?> getColumnClass(int column) {
            // Column 0 is the tick box, 1 the plan name, 2 to 4 integers and 5 onward doubles,
            // which the DecimalCellRenderer draws.
            return column == 0 ? Boolean.class : column == 1 ? String.class : column < 5 ? Integer.class : Double.class;
        }

        @Override
        public boolean isCellEditable(int row, int column) {
            // Only the tick is editable, so setValueAt can ignore the column and store a Boolean
            // into the plan.
            return column == 0;
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            TestPlan.data.get(row).setSelected((Boolean) value);
        }

        @Override
        public Object getValueAt(int row, int column) {
            TestPlan tp = TestPlan.data.get(row);
            Object[] values = {tp.isSelected(), tp.getName(), tp.getPressure(), tp.getDuration(), tp.getFrequency(), tp.getFilling(), tp.getVariation()};
            // Result columns are numbered from 1: column 7 reads getResult(1) and column 10 reads
            // getResult(4).
            return column < 7 ? values[column] : tp.getResult(column - 6);
        }
    };
    final JTable table = new JTable(model);
    JButton testButton, runButton, visualButton;

    public FrMainManual() {
        setTitle("Тестирование форсунок");
        setDefaultCloseOperation(EXIT_ON_CLOSE);
        table.setDefaultRenderer(Double.class, new DecimalCellRenderer());
        // The plan name column gets the status renderer instead of the type defaults.
        table.getColumnModel().getColumn(1).setCellRenderer(new StatusCellRenderer());
        modelCombo.setRenderer(new InjectorModelRenderer());
        isaTimeField.setColumns(4);
        isaTimeField.addFocusListener(new SelectTextOnFocus());

        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel("Форсунка"));
        top.add(injectorCombo);
        top.add(new JLabel("Модель"));
        top.add(modelCombo);
        top.add(new JLabel("ISA"));
        top.add(isaCombo);
        top.add(new JLabel("Время ISA, с"));
        top.add(isaTimeField);
        top.add(new JLabel("Мощность"));
        top.add(power);

        // One grid cell per shown channel; the loop builds all four but adds only the first
        // channelCount, so hidden checkboxes stay unticked and ticks() reports them as false.
        JPanel channelPanel = new JPanel(new GridLayout(1, channelCount));
        for (int i = 0; i < 4; i++) {
            final int k = i;
            channels[i] = new JCheckBox("Форсунка " + (i + 1));
            panels[i] = new SensorPanel();
            // Ticking a channel enables its sensor panel, and unticking disables it.
            channels[i].addActionListener(e -> panels[k].setEnabled(channels[k].isSelected()));
            JPanel channel = new JPanel(new BorderLayout());
            channel.add(channels[i], BorderLayout.NORTH);
            channel.add(panels[i], BorderLayout.CENTER);
            if (i < channelCount) {
                channelPanel.add(channel);
            }
        }
        JPanel bottom = new JPanel(new BorderLayout());
        bottom.add(new DigitPanel(), BorderLayout.NORTH);
        bottom.add(channelPanel, BorderLayout.CENTER);

        // The suppliers run only when a button is clicked, so the worker gets the injector, plan
        // and ticks current at that moment, and testButton has already been assigned when the
        // lambda reads it.
        testButton = button("Тест", () -> new InjectorTestWorker(cs, power, injector, ticks(), panels, testButton, model, isaValues()));
        runButton = button("Выполнить тест-план", () -> new TestRunWorker(cs, injector, plan(), ticks(), panels, runButton));
        // This worker gets no button reference, so the returned button is not kept in a field.
        button("Тест стенда", () -> new TestWorker(cs, injector, plan(), false));
        button("ISA", () -> new IsaTestWorker(cs, injector, plan(), isaCombo, ((Number) isaTimeField.getValue()).intValue()));
        visualButton = button("Визуальный контроль", () -> new VisualCheckWorker(cs, injector, ticks(), visualButton, pressureLabel));
        // The pressure label sits in the button column after the visual check button, whose worker
        // writes to it.
        actions.add(pressureLabel);
        action("Настройки", e -> new FrTestSettings(this).setVisible(true));
        // The firmware action bypasses start(): it quiets polling by hand, and once the dialog's
        // setVisible returns it clears the sender's suspended state and sets active again.
        action("Прошивка", e -> {
            quiet();
            new FirmwareUpdateDialog(this, cs).setVisible(true);
            cs.setSuspended(false);
            active = true;
        });
        action("Экспорт", e -> JOptionPane.showMessageDialog(this, ReportExporter.exportPlans(injector), "Экспорт", JOptionPane.INFORMATION_MESSAGE));
        // C3I: the family's template from FrdC3I, then the calculation over the plans the Test measured
        action("C3I", e -> {
            // The family is looked up by the injector's name; with no family an error box is shown
            // and no job starts, so polling keeps running.
            evroZa.InjectorC3I family = evroZa.C3I.findFamily(injector.getName());
            if (family == null) {
                JOptionPane.showMessageDialog(this, "Форсунка не из семейства C3I", "C3I", JOptionPane.ERROR_MESSAGE);
                return;
            }
            evroZa.FrdC3I dialog = new evroZa.FrdC3I(this, family);
            dialog.setVisible(true);
            // Only when the dialog leaves a target is it stored on the injector and the
            // calculation started; the clicked button itself reaches the worker through the event
            // source.
            if (dialog.target != null) {
                injector.setInjectorC3I(dialog.target);
                start(() -> new ui.test.TestPlanProcessC3I(cs, power, injector, ticks(), panels, (JButton) e.getSource(), model));
            }
        });

        JPanel center = new JPanel(new BorderLayout());
        center.add(new JScrollPane(table), BorderLayout.CENTER);
        center.add(bottom, BorderLayout.SOUTH);
        JPanel east = new JPanel(new BorderLayout());
        east.add(actions, BorderLayout.NORTH);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(center, BorderLayout.CENTER);
        getContentPane().add(east, BorderLayout.EAST);
        getContentPane().add(statusLabel, BorderLayout.SOUTH);

        // Tank temperature is only stored for the next status line, while power goes to its
        // display through invokeLater, so the Swing change happens on the event thread whichever
        // thread fires the event.
        cs.addPropertyChangeListener(e -> {
            if ("temperatureTank".equals(e.getPropertyName())) {
                temperature = (Double) e.getNewValue();
            } else if ("power".equals(e.getPropertyName())) {
                SwingUtilities.invokeLater(() -> power.setValue((Double) e.getNewValue()));
            }
        });
        // Writes the chosen model's code into the in-memory injector; nothing here saves it to the
        // database.
        modelCombo.addActionListener(e -> {
            if (modelCombo.getSelectedItem() != null) {
                injector.setOpenTypeID(((InjectorModel) modelCombo.getSelectedItem()).code);
            }
        });
        // Registered before the names are added, so when the combo selects its first entry while
        // being filled, that selection also goes through select().
        injectorCombo.addActionListener(e -> select());
        for (Injector i : injectors) {
            injectorCombo.addItem(i.getName());
        }
        pack();
        setLocationRelativeTo(null);
        // Polling is allowed only once the window is built; the timer fires on the event thread
        // every second.
        active = true;
        new Timer(1000, new RefreshTick(this)).start();
    }

    /**
     * Fills the window for the combo's current entry: the plans of that injector id, the first row
     * selected so plan() has a row, and the models matching its type name and power.
     */
    private void select() {
        injector = injectors.get(injectorCombo.getSelectedIndex());
        TestPlan.load(injector.getID());
        model.fireTableDataChanged();
        // Selecting a row of an empty table would throw, so the selection is skipped when the
        // injector has no plans.
        if (!TestPlan.data.isEmpty()) {
            table.setRowSelectionInterval(0, 0);
        }
        // The stored type is an index into NumberUtil.injectorTypes, so type 2 looks up models
        // under entry 2 of that array.
        ArrayList<InjectorModel> models = InjectorModel.findModels(NumberUtil.injectorTypes[injector.getInjectorType()], injector.getPower());
        modelCombo.setModel(new DefaultComboBoxModel<>(models.toArray(new InjectorModel[0])));
        // Selects the model whose code equals the injector's stored one; with no match, the combo
        // keeps the new model's own initial selection.
        for (InjectorModel m : models) {
            if (m.code.equals(injector.getOpenTypeID())) {
                modelCombo.setSelectedItem(m);
            }
        }
    }

    /**
     * Adds the button to the action column in call order and returns it, so callers can keep it
     * for their worker.
     */
    private JButton action(String text, ActionListener listener) {
        JButton button = new JButton(text);
        button.addActionListener(listener);
        actions.add(button);
        return button;
    }

    /**
     * Each click asks the supplier for a fresh worker via start(), because a SwingWorker can be
     * executed only once.
     */
    private JButton button(String text, Supplier<SwingWorker<Object, Object>> job) {
        return action(text, e -> start(job));
    }

    // Stops the status polling and waits for the one in flight, so the job has the bench to itself.
    private void quiet() {
        // Runs on the event thread and blocks it until the executor has drained; clearing active
        // first stops RefreshTick from queuing more polls, and a failure while waiting is only
        // logged before the caller goes ahead.
        active = false;
        try {
            // The empty task queues behind every poll already submitted, and get() returns only
            // after it has run.
            executor.submit(() -> { }).get();
        } catch (Exception ex) {
            LOG.error("", ex);
        }
    }

    /**
     * If the supplier throws, for instance plan() reading row 0 of an empty plan list, active is
     * restored before rethrowing so polling does not stay off.
     */
    void start(Supplier<SwingWorker<Object, Object>> job) {
        quiet();
        SwingWorker<Object, Object> worker;
        try {
            worker = job.get();
        } catch (RuntimeException ex) {
            active = true;
            throw ex;
        }
        // SwingWorker reports state and progress changes on the event thread; the first change
        // seen once the job is done redraws the table with its results and resumes polling.
        worker.addPropertyChangeListener(e -> {
            if (worker.isDone()) {
                model.fireTableDataChanged();
                active = true;
            }
        });
        worker.execute();
    }

    /**
     * Copies the four checkbox states; channels that are not shown read false.
     */
    boolean[] ticks() {
        boolean[] ticks = new boolean[4];
        for (int i = 0; i < 4; i++) {
            ticks[i] = channels[i].isSelected();
        }
        return ticks;
    }

    /**
     * The selected row's plan, or row 0 when nothing is selected and getSelectedRow gives -1.
     */
    TestPlan plan() {
        return TestPlan.data.get(Math.max(table.getSelectedRow(), 0));
    }

    // The ISA combo's voltages from the highest down, when a ticked plan is an ISA plan.
    int[] isaValues() {
        for (TestPlan tp : TestPlan.data) {
            if (tp.isSelected() && tp.getName().contains("ISA")) {
                int[] values = new int[isaCombo.getItemCount()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = Integer.valueOf(isaCombo.getItemAt(values.length - 1 - i).split(" ")[0]);
                }
                return values;
            }
        }
        return new int[0];
    }

    /**
     * Runs on the executor thread: one status exchange with the bench, then either the port, the
     * pressure without decimals and the stored tank temperature with one decimal, or a
     * not-responding text with the port name; only the label change goes to the event thread.
     */
    void refresh() {
        String text = cs.refresh()
                ? String.format("Стенд %s: давление %.0f бар, температура %.1f °C", cs.portName, cs.realPressure, temperature)
                : "Стенд не отвечает: " + cs.portName;
        SwingUtilities.invokeLater(() -> statusLabel.setText(text));
    }

    public static void main(String[] args) {
        // Uses the Nimbus look and feel when it is installed, otherwise the default; a failure is
        // logged, and the window still opens, built on the event thread.
        try {
            for (UIManager.LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (Exception ex) {
            LOG.error("", ex);
        }
        java.awt.EventQueue.invokeLater(() -> new FrMainManual().setVisible(true));
    }

    /**
     * Selects a text field's contents when it gains focus, through NumberUtil.
     */
    static final class SelectTextOnFocus
    extends FocusAdapter {
        @Override
        public final void focusGained(FocusEvent focusEvent) {
            NumberUtil.handleFocusGained(focusEvent);
        }
    }

    /**
     * Timer callback on the event thread: when active, it queues one poll on the executor so the
     * port exchange stays off the event thread; ticks that fire while inactive are dropped, not
     * made up later.
     */
    static final class RefreshTick
    implements ActionListener {
        final FrMainManual frame;

        RefreshTick(FrMainManual frMainManual) {
            this.frame = frMainManual;
        }

        @Override
        public final void actionPerformed(ActionEvent actionEvent) {
            if (!this.frame.active) {
                return;
            }
            this.frame.executor.execute(new Runnable(){
                @Override
                public final void run() {
                    // busy is true only while this poll is running.
                    frame.busy = true;
                    frame.refresh();
                    frame.busy = false;
                }
            });
        }
    }

    /**
     * Draws each InjectorModel in the model combo by its name, and null as empty text, using the
     * Nimbus combo-list colours for selected and unselected rows.
     */
    static final class InjectorModelRenderer
    extends DefaultListCellRenderer {
        @Override
        public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel jLabel = (JLabel)super.getListCellRendererComponent(list, value == null ? "" : ((InjectorModel)value).name, index, isSelected, cellHasFocus);
            jLabel.setText(value == null ? "" : ((InjectorModel)value).name);
            jLabel.setOpaque(true);
            if (isSelected) {
                // Each colour is copied into a plain Color from the UIManager value looked up by
                // its Nimbus key.
                jLabel.setBackground(new Color(UIManager.getColor("ComboBox:\"ComboBox.listRenderer\"[Selected].background").getRGB()));
                jLabel.setForeground(new Color(UIManager.getColor("ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground").getRGB()));
            } else {
                jLabel.setBackground(new Color(UIManager.getColor("ComboBox:\"ComboBox.listRenderer\".background").getRGB()));
                jLabel.setForeground(new Color(UIManager.getColor("ComboBox.foreground").getRGB()));
            }
            return jLabel;
        }

        @Override
        public final void setBackground(Color color) {
            super.setBackground(color);
        }

        // Ignores the requested colour and always uses black.
        @Override
        public final void setForeground(Color color) {
            super.setForeground(Color.black);
        }
    }
}
