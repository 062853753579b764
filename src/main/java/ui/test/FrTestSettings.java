/*
 * Shows a modal settings dialog for test runs and keeps each setting in ConfigStore as a string
 * under a TEST_* key. The constructor first writes a default for every key that is missing or
 * empty. It then builds the widgets in initComponents and copies each stored value into its
 * widget, so the dialog opens showing the current configuration. Nothing is written while the user
 * edits. Only Apply reads every widget back and stores all fourteen keys at once, with flags as
 * "1" or "0", while Cancel, Escape and the window close button all end in closeDialog without
 * storing anything.
 */
package ui.test;

import config.ConfigStore;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import ui.NumberUtil;

/**
 * Serves as its own ActionListener for the buttons and checkboxes and as its own WindowListener,
 * so both event paths decide what to do by comparing the event source with the fields below.
 */
public class FrTestSettings extends JDialog implements ActionListener, WindowListener
{
    /**
     * Closes the dialog without storing anything.
     */
    private JButton cancelButton;
    /**
     * Loaded as selected for any stored TEST_CONDITION_VE other than "0" and saved back as "1" or
     * "0".
     */
    private JCheckBox conditionVeCheck;
    /**
     * Stored under TEST_BREAK_OUTLET; selected on load only when the stored value is exactly "1".
     */
    private JCheckBox breakOutletCheck;
    private JCheckBox checkOutletByTimeCheck;
    private JCheckBox confirmInjectorCheck;
    private JCheckBox fastTestCheck;
    /**
     * Independent of frequency2000Check: no code here keeps them exclusive, so both can be
     * selected and both flags are stored.
     */
    private JCheckBox frequency1000Check;
    private JCheckBox frequency2000Check;
    /**
     * Holds the text stored under TEST_BREAK_OUTLET_TEXT, saved exactly as typed.
     */
    private JTextField breakOutletTextField;
    /**
     * Chooses only from the fixed list in NumberUtil.spinnerValues; the selected element is stored
     * in its toString form.
     */
    private JSpinner conditionVeValueSpinner;
    private JTextField falseTextField;
    /**
     * Holds the text stored under TEST_TEXT_TRUE; falseTextField does the same for
     * TEST_TEXT_FALSE.
     */
    private JTextField trueTextField;
    private JCheckBox warmingLlCheck;
    private JCheckBox warmingVeCheck;
    /**
     * Kept within 1..60 by its model; Apply checks the same range again before storing.
     */
    private JSpinner waitRunoffSpinner;
    /**
     * Zero-width filler that can stretch horizontally to fill the button row.
     */
    private Box.Filler spacer;
    private JLabel trueLabel;
    private JLabel falseLabel;
    private JLabel noteLabel;
    private JLabel secondsLabel;
    private JLabel printTextLabel;
    private JLabel waitLabel;
    private JPanel waitPanel;
    private JPanel bottomPanel;
    private JPanel breakOutletPanel;
    private JPanel conditionVePanel;
    private JSeparator separator1;
    private JSeparator separator2;
    private JSeparator separator3;
    private JSeparator separator4;
    private JButton applyButton;
    private JPanel printPanel;
    private JPanel testPanel;

    /**
     * The defaults must exist before the widgets are filled, because each read below calls equals
     * or Integer.valueOf directly on the stored string.
     */
    public FrTestSettings(Frame frame)
    {
        super(frame, true);
        // Each default is written only when the key is absent or empty, so values saved by an
        // earlier Apply survive. For example, a stored "25" stays 25, while a missing key becomes
        // "10" and the spinner then opens at 10 instead of its model's initial 5.
        if (ConfigStore.get("TEST_WAIT_RUNOFF") == null
                || ConfigStore.get("TEST_WAIT_RUNOFF").isEmpty()) {
            ConfigStore.set("TEST_WAIT_RUNOFF", Integer.toString(10));
        }
        if (ConfigStore.get("TEST_TEXT_TRUE") == null
                || ConfigStore.get("TEST_TEXT_TRUE").isEmpty()) {
            ConfigStore.set("TEST_TEXT_TRUE", "Тест пройден");
        }
        if (ConfigStore.get("TEST_TEXT_FALSE") == null
                || ConfigStore.get("TEST_TEXT_FALSE").isEmpty()) {
            ConfigStore.set("TEST_TEXT_FALSE", "Тест не пройден");
        }
        if (ConfigStore.get("TEST_BREAK_OUTLET") == null
                || ConfigStore.get("TEST_BREAK_OUTLET").isEmpty()) {
            ConfigStore.set("TEST_BREAK_OUTLET", "0");
        }
        if (ConfigStore.get("TEST_CHECK_OUTLET_BY_TIME") == null
                || ConfigStore.get("TEST_CHECK_OUTLET_BY_TIME").isEmpty()) {
            ConfigStore.set("TEST_CHECK_OUTLET_BY_TIME", "0");
        }
        if (ConfigStore.get("TEST_BREAK_OUTLET_TEXT") == null
                || ConfigStore.get("TEST_BREAK_OUTLET_TEXT").isEmpty()) {
            ConfigStore.set("TEST_BREAK_OUTLET_TEXT", "Тестирование остановлено");
        }
        if (ConfigStore.get("TEST_CONFIRM_INJECTOR_NO") == null
                || ConfigStore.get("TEST_CONFIRM_INJECTOR_NO").isEmpty()) {
            ConfigStore.set("TEST_CONFIRM_INJECTOR_NO", "0");
        }
        if (ConfigStore.get("TEST_SET_FREQUENCY_2000") == null
                || ConfigStore.get("TEST_SET_FREQUENCY_2000").isEmpty()) {
            ConfigStore.set("TEST_SET_FREQUENCY_2000", "0");
        }
        if (ConfigStore.get("TEST_SET_FREQUENCY_1000") == null
                || ConfigStore.get("TEST_SET_FREQUENCY_1000").isEmpty()) {
            ConfigStore.set("TEST_SET_FREQUENCY_1000", "1");
        }
        if (ConfigStore.get("TEST_FAST_TEST") == null || ConfigStore.get("TEST_FAST_TEST").isEmpty()) {
            ConfigStore.set("TEST_FAST_TEST", "0");
        }
        // Both warming flags default to "1", so on a fresh configuration both boxes start checked.
        if (ConfigStore.get("TEST_WARMING_LL") == null
                || ConfigStore.get("TEST_WARMING_LL").isEmpty()) {
            ConfigStore.set("TEST_WARMING_LL", "1");
        }
        if (ConfigStore.get("TEST_WARMING_VE") == null
                || ConfigStore.get("TEST_WARMING_VE").isEmpty()) {
            ConfigStore.set("TEST_WARMING_VE", "1");
        }
        if (ConfigStore.get("TEST_CONDITION_VE") == null
                || ConfigStore.get("TEST_CONDITION_VE").isEmpty()) {
            ConfigStore.set("TEST_CONDITION_VE", "0");
        }
        // The default 50 has to be one of the entries of NumberUtil.spinnerValues, because the
        // list-based spinner rejects a value it does not contain.
        if (ConfigStore.get("TEST_CONDITION_VE_VALUE") == null
                || ConfigStore.get("TEST_CONDITION_VE_VALUE").isEmpty()) {
            ConfigStore.set("TEST_CONDITION_VE_VALUE", "50");
        }
        // initComponents creates every widget, so it must run before any of the field accesses
        // that follow.
        initComponents();
        // Replaces the placeholder values set inside initComponents with the stored ones.
        waitRunoffSpinner.setValue(Integer.valueOf(ConfigStore.get("TEST_WAIT_RUNOFF")));
        trueTextField.setText(ConfigStore.get("TEST_TEXT_TRUE"));
        falseTextField.setText(ConfigStore.get("TEST_TEXT_FALSE"));
        // These flags count as on only when the stored text is exactly "1"; any other string, such
        // as "true", leaves the box clear.
        checkOutletByTimeCheck.setSelected(ConfigStore.get("TEST_CHECK_OUTLET_BY_TIME").equals("1"));
        breakOutletCheck.setSelected(ConfigStore.get("TEST_BREAK_OUTLET").equals("1"));
        breakOutletTextField.setText(ConfigStore.get("TEST_BREAK_OUTLET_TEXT"));
        confirmInjectorCheck.setSelected(ConfigStore.get("TEST_CONFIRM_INJECTOR_NO").equals("1"));
        frequency2000Check.setSelected(ConfigStore.get("TEST_SET_FREQUENCY_2000").equals("1"));
        frequency1000Check.setSelected(ConfigStore.get("TEST_SET_FREQUENCY_1000").equals("1"));
        fastTestCheck.setSelected(ConfigStore.get("TEST_FAST_TEST").equals("1"));
        // These three use the opposite test: any value other than exactly "0" selects the box, so
        // an unexpected string turns them on.
        warmingLlCheck.setSelected(!ConfigStore.get("TEST_WARMING_LL").equals("0"));
        warmingVeCheck.setSelected(!ConfigStore.get("TEST_WARMING_VE").equals("0"));
        conditionVeCheck.setSelected(!ConfigStore.get("TEST_CONDITION_VE").equals("0"));
        // SpinnerListModel.setValue throws IllegalArgumentException for a value that is not in its
        // list, so the parsed Integer must equal one of the elements of NumberUtil.spinnerValues.
        conditionVeValueSpinner.setValue(Integer.valueOf(ConfigStore.get("TEST_CONDITION_VE_VALUE")));
        // Binds Escape to the same close path as Cancel. Using the root pane's
        // ancestor-of-focused-component map lets the key work whichever widget has focus.
        String keyStrokeAndKey = "cancel";
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        JRootPane rootPane = getRootPane();
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(escapeKeyStroke, keyStrokeAndKey);
        ActionMap actionMap = rootPane.getActionMap();
        actionMap.put(keyStrokeAndKey, new AbstractAction()
        {
            @Override
            public final void actionPerformed(ActionEvent ae)
            {
                closeDialog();
            }
        });
        // pack runs after the values are loaded, so the dialog is sized to the preferred size of
        // the filled widgets.
        pack();
        setLocationRelativeTo(frame);
    }

    /**
     * Only Apply and Cancel act here. Every checkbox branch is an empty statement, so toggling a
     * box changes nothing outside the dialog until Apply stores all values together.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == checkOutletByTimeCheck)
            ;
        else if (e.getSource() == breakOutletCheck)
            ;
        else if (e.getSource() == frequency2000Check)
            ;
        else if (e.getSource() == fastTestCheck)
            ;
        else if (e.getSource() == frequency1000Check)
            ;
        else if (e.getSource() == warmingLlCheck)
            ;
        else if (e.getSource() == warmingVeCheck)
            ;
        else if (e.getSource() == applyButton)
        {
            // 5 is the fallback for a value that cannot be parsed or lies outside 1..60. For
            // example, 45 is stored as "45", while 0 or 75 is stored as "5".
            int time = 5;
            try
            {
                // The spinner value is parsed through its string form; any exception leaves time
                // at 5, and the remaining keys are still stored.
                time = Integer.valueOf(waitRunoffSpinner.getValue().toString());
                if (time > 60 || time <= 0)
                    time = 5;
            } catch (Exception ignored)
            {
            }
            ConfigStore.set("TEST_WAIT_RUNOFF", String.valueOf(time));
            // Texts are stored exactly as typed. A cleared field stores an empty string, which the
            // constructor replaces with its default the next time the dialog opens.
            ConfigStore.set("TEST_TEXT_TRUE", trueTextField.getText());
            ConfigStore.set("TEST_TEXT_FALSE", falseTextField.getText());
            ConfigStore.set("TEST_CHECK_OUTLET_BY_TIME", checkOutletByTimeCheck.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_BREAK_OUTLET", breakOutletCheck.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_BREAK_OUTLET_TEXT", breakOutletTextField.getText());
            ConfigStore.set("TEST_CONFIRM_INJECTOR_NO", confirmInjectorCheck.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_SET_FREQUENCY_2000", frequency2000Check.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_SET_FREQUENCY_1000", frequency1000Check.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_FAST_TEST", fastTestCheck.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_WARMING_LL", warmingLlCheck.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_WARMING_VE", warmingVeCheck.isSelected() ? "1" : "0");
            ConfigStore.set("TEST_CONDITION_VE", conditionVeCheck.isSelected() ? "1" : "0");
            // Stores the selected list element in toString form, which the constructor later
            // parses back with Integer.valueOf.
            ConfigStore.set("TEST_CONDITION_VE_VALUE", conditionVeValueSpinner.getValue().toString());
            // The dialog closes only after all fourteen keys are written.
            closeDialog();
        }
        else if (e.getSource() == cancelButton)
            closeDialog();
        else if (e.getSource() == conditionVeCheck)
            ;
    }

    /**
     * The other WindowListener callbacks do nothing; only windowClosing acts.
     */
    @Override
    public void windowActivated(WindowEvent e)
    {
    }

    @Override
    public void windowClosed(WindowEvent e)
    {
    }

    /**
     * Reached through the addWindowListener call in initComponents. The close button thus takes
     * the same path as Cancel, and the source check limits this to events from this dialog.
     */
    @Override
    public void windowClosing(WindowEvent e)
    {
        if (e.getSource() == FrTestSettings.this)
            closeDialog();
    }

    @Override
    public void windowDeactivated(WindowEvent e)
    {
    }

    @Override
    public void windowDeiconified(WindowEvent e)
    {
    }

    @Override
    public void windowIconified(WindowEvent e)
    {
    }

    @Override
    public void windowOpened(WindowEvent e)
    {
    }

    /**
     * Hides the dialog and then disposes it. No value is written here, so every path that reaches
     * this without Apply discards the edits. Hiding also lets a blocked setVisible(true) call on
     * this modal dialog return.
     */
    private void closeDialog()
    {
        setVisible(false);
        dispose();
    }

    /**
     * Creates the widgets, sets the window's modality and lays everything out with GridBagLayout.
     * The texts and numbers set here are placeholders that the constructor overwrites from
     * ConfigStore.
     */
    private void initComponents()
    {
        new ButtonGroup();
        new ButtonGroup();
        testPanel = new JPanel();
        breakOutletCheck = new JCheckBox();
        breakOutletPanel = new JPanel();
        breakOutletTextField = new JTextField();
        printTextLabel = new JLabel();
        checkOutletByTimeCheck = new JCheckBox();
        separator1 = new JSeparator();
        confirmInjectorCheck = new JCheckBox();
        separator3 = new JSeparator();
        frequency2000Check = new JCheckBox();
        waitPanel = new JPanel();
        secondsLabel = new JLabel();
        waitRunoffSpinner = new JSpinner();
        waitLabel = new JLabel();
        separator4 = new JSeparator();
        fastTestCheck = new JCheckBox();
        separator2 = new JSeparator();
        frequency1000Check = new JCheckBox();
        warmingLlCheck = new JCheckBox();
        warmingVeCheck = new JCheckBox();
        conditionVePanel = new JPanel();
        conditionVeCheck = new JCheckBox();
        conditionVeValueSpinner = new JSpinner();
        applyButton = new JButton();
        cancelButton = new JButton();
        spacer = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(32767, 0));
        printPanel = new JPanel();
        trueLabel = new JLabel();
        falseLabel = new JLabel();
        trueTextField = new JTextField();
        falseTextField = new JTextField();
        noteLabel = new JLabel();
        bottomPanel = new JPanel();
        // Keeps the dialog above other windows and excludes it from blocking by application-modal
        // dialogs. Toolkit modality then blocks input to the toolkit's other windows while it is
        // shown.
        setAlwaysOnTop(true);
        setModalExclusionType(ModalExclusionType.APPLICATION_EXCLUDE);
        setModalityType(ModalityType.TOOLKIT_MODAL);
        // This registration is what routes the window close button to windowClosing.
        addWindowListener(this);
        getContentPane().setLayout(new GridBagLayout());

        //======== testPanel ========
        {
            testPanel.setBorder(BorderFactory.createTitledBorder("Параметры тестирования:"));
            GridBagLayout testPanelLayout = new GridBagLayout();
            testPanelLayout.columnWidths = new int[]{0};
            // Gives 31 rows: components sit on the even rows 0 to 30, and each odd row has a
            // 5-pixel minimum height that acts as a gap, so new rows should use even gridy values.
            testPanelLayout.rowHeights = new int[]{0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0, 5, 0};
            testPanel.setLayout(testPanelLayout);

            //---- breakOutletCheck ----
            breakOutletCheck.setFont(breakOutletCheck.getFont().deriveFont(breakOutletCheck.getFont().getStyle() | Font.BOLD));
            breakOutletCheck.setText("Прервать тестирование, если замер обратки за пределами допуска");
            breakOutletCheck.addActionListener(this);
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                // Visual order follows gridy, not the order of this code: break box 0, its text 2,
                // by-time box 4, separator 8, injector reminder 10, separator 12, frequency boxes
                // 14 and 16, warming boxes 18 and 20, conditioning 22, separator 24, wait time 26,
                // separator 28, fast test 30.
                c.gridy = 0;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(breakOutletCheck, c);
            }

            //======== breakOutletPanel ========
            {
                breakOutletPanel.setLayout(new GridBagLayout());

                //---- breakOutletTextField ----
                breakOutletTextField.setText("Тестирование остановлено");
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 1;
                    c.gridy = 0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    // ipadx adds 32 pixels of internal width to the field.
                    c.ipadx = 32;
                    c.anchor = GridBagConstraints.LINE_END;
                    breakOutletPanel.add(breakOutletTextField, c);
                }

                //---- printTextLabel ----
                printTextLabel.setHorizontalAlignment(SwingConstants.TRAILING);
                printTextLabel.setText("<html><b><center>Текст для печати: ");
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.anchor = GridBagConstraints.LINE_END;
                    // weightx 1 gives this label all the extra width of the row, so with trailing
                    // alignment its text sits against the text field on its right.
                    c.weightx = 1.0;
                    breakOutletPanel.add(printTextLabel, c);
                }
            }
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 2;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.FIRST_LINE_END;
                testPanel.add(breakOutletPanel, c);
            }

            //---- checkOutletByTimeCheck ----
            checkOutletByTimeCheck.setText("<html>Замерять обратку по времени <b>(за минуту)</b></html>");
            checkOutletByTimeCheck.addActionListener(this);
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 4;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(checkOutletByTimeCheck, c);
            }
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 24;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(separator1, c);
            }

            //---- confirmInjectorCheck ----
            confirmInjectorCheck.setFont(confirmInjectorCheck.getFont().deriveFont(confirmInjectorCheck.getFont().getStyle() | Font.BOLD));
            confirmInjectorCheck.setText("Напоминать о серийном номере форсунок перед запуском теста");
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 10;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(confirmInjectorCheck, c);
            }
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 12;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(separator3, c);
            }

            //---- frequency2000Check ----
            frequency2000Check.setText("<html><b>Принудительно установить частоту впрысков 2000</b>,<br>если налив менее <b>20</b> см.куб.</html>");
            // TOP places the text's top level with the box, so the tick lines up with the first
            // line of the two-line HTML label.
            frequency2000Check.setVerticalTextPosition(SwingConstants.TOP);
            frequency2000Check.addActionListener(this);
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 14;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(frequency2000Check, c);
            }

            //======== waitPanel ========
            {
                waitPanel.setLayout(new GridBagLayout());

                //---- secondsLabel ----
                secondsLabel.setText("секунд");
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 2;
                    c.gridy = 0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(3, 3, 3, 3);
                    waitPanel.add(secondsLabel, c);
                }

                //---- waitRunoffSpinner ----
                waitRunoffSpinner.setFont(waitRunoffSpinner.getFont().deriveFont(waitRunoffSpinner.getFont().getStyle() | Font.BOLD));
                // Initial value 5, minimum 1, maximum 60, step 1. The arrows cannot leave 1..60,
                // and the constructor replaces the 5 with the stored value.
                waitRunoffSpinner.setModel(new SpinnerNumberModel(5, 1, 60, 1));
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 1;
                    c.gridy = 0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    waitPanel.add(waitRunoffSpinner, c);
                }

                //---- waitLabel ----
                waitLabel.setFont(waitLabel.getFont().deriveFont(waitLabel.getFont().getStyle() | Font.BOLD, waitLabel.getFont().getSize() + 1f));
                waitLabel.setText("Время ожиданя подготовки измерителя");
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.insets = new Insets(3, 3, 3, 3);
                    waitPanel.add(waitLabel, c);
                }
            }
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 26;
                c.fill = GridBagConstraints.HORIZONTAL;
                testPanel.add(waitPanel, c);
            }
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 28;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(separator4, c);
            }

            //---- fastTestCheck ----
            fastTestCheck.setText("<html>Использовать <b>\"быстрое\"</b> тестирование</html>");
            fastTestCheck.addActionListener(this);
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 30;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(fastTestCheck, c);
            }
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 8;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(separator2, c);
            }

            //---- frequency1000Check ----
            frequency1000Check.setText("<html><b>Принудительно установить частоту впрысков  1000</b><br>для всех тестов</html>");
            frequency1000Check.setVerticalTextPosition(SwingConstants.TOP);
            frequency1000Check.addActionListener(this);
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 16;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(3, 3, 3, 3);
                testPanel.add(frequency1000Check, c);
            }

            //---- warmingLlCheck ----
            warmingLlCheck.setText("<html>Запускать прогрев перед тестом <b>LL</html>");
            warmingLlCheck.setVerticalTextPosition(SwingConstants.TOP);
            warmingLlCheck.addActionListener(this);
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 18;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(0, 3, 0, 3);
                testPanel.add(warmingLlCheck, c);
            }

            //---- warmingVeCheck ----
            warmingVeCheck.setText("<html>Запускать прогрев перед тестом <b>VE</html>");
            warmingVeCheck.setVerticalTextPosition(SwingConstants.TOP);
            warmingVeCheck.addActionListener(this);
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 20;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.anchor = GridBagConstraints.LINE_START;
                c.insets = new Insets(0, 3, 0, 3);
                testPanel.add(warmingVeCheck, c);
            }

            //======== conditionVePanel ========
            {
                conditionVePanel.setLayout(new GridBagLayout());

                //---- conditionVeCheck ----
                conditionVeCheck.setText("<html>Количество циклов кондиционировния перед тестом <b>VE</html>");
                conditionVeCheck.setVerticalTextPosition(SwingConstants.TOP);
                conditionVeCheck.addActionListener(this);
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 0;
                    c.gridy = 0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.anchor = GridBagConstraints.LINE_START;
                    c.weightx = 1.0;
                    c.insets = new Insets(0, 3, 0, 3);
                    conditionVePanel.add(conditionVeCheck, c);
                }

                //---- conditionVeValueSpinner ----
                conditionVeValueSpinner.setFont(conditionVeValueSpinner.getFont().deriveFont(conditionVeValueSpinner.getFont().getStyle() | Font.BOLD));
                // A list model rather than a number model: only the values in
                // NumberUtil.spinnerValues can be chosen.
                conditionVeValueSpinner.setModel(new SpinnerListModel(NumberUtil.spinnerValues));
                // 50 matches the constructor's default for TEST_CONDITION_VE_VALUE; the
                // constructor replaces it with the stored value.
                conditionVeValueSpinner.setValue(50);
                {
                    GridBagConstraints c = new GridBagConstraints();
                    c.gridx = 1;
                    c.gridy = 0;
                    c.fill = GridBagConstraints.HORIZONTAL;
                    c.ipadx = 32;
                    c.anchor = GridBagConstraints.LINE_END;
                    c.insets = new Insets(3, 3, 3, 3);
                    conditionVePanel.add(conditionVeValueSpinner, c);
                }
            }
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 22;
                c.fill = GridBagConstraints.HORIZONTAL;
                testPanel.add(conditionVePanel, c);
            }
        }
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 5;
            // The content pane uses rows 1, 5, 8 and 9. GridBagLayout ignores unused row numbers,
            // so bottomPanel, the test settings, the print settings and the button row stack
            // directly in that order, the panels each spanning five columns.
            c.gridwidth = 5;
            c.fill = GridBagConstraints.HORIZONTAL;
            getContentPane().add(testPanel, c);
        }

        //---- applyButton ----
        applyButton.setIcon(new ImageIcon(getClass().getResource("/resources/sc26051.png")));
        applyButton.setText("Применить");
        applyButton.addActionListener(this);
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 3;
            c.gridy = 9;
            c.insets = new Insets(6, 6, 6, 6);
            getContentPane().add(applyButton, c);
        }
        // Makes Apply the root pane's default button, which Swing presses on Enter when the
        // focused component does not consume that key.
        getRootPane().setDefaultButton(applyButton);

        //---- cancelButton ----
        cancelButton.setIcon(new ImageIcon(getClass().getResource("/resources/dialog-cancel.png")));
        cancelButton.setText("Отменить");
        cancelButton.addActionListener(this);
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 4;
            c.gridy = 9;
            c.insets = new Insets(6, 6, 6, 6);
            getContentPane().add(cancelButton, c);
        }
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 9;
            c.gridwidth = 3;
            c.fill = GridBagConstraints.HORIZONTAL;
            c.anchor = GridBagConstraints.LINE_START;
            // The filler spans columns 0 to 2 and takes all the row's extra width, pushing Apply
            // and Cancel in columns 3 and 4 to the right edge.
            c.weightx = 1.0;
            c.insets = new Insets(6, 6, 6, 6);
            getContentPane().add(spacer, c);
        }

        //======== printPanel ========
        {
            printPanel.setBorder(BorderFactory.createTitledBorder("Параметры печати:"));
            printPanel.setLayout(new GridBagLayout());

            //---- trueLabel ----
            trueLabel.setHorizontalAlignment(SwingConstants.CENTER);
            trueLabel.setText("Тест пройден");
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = 0;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.ipadx = 32;
                printPanel.add(trueLabel, c);
            }

            //---- falseLabel ----
            falseLabel.setHorizontalAlignment(SwingConstants.CENTER);
            falseLabel.setText("Тест не пройден ");
            falseLabel.setToolTipText("");
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 2;
                c.gridy = 0;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.ipadx = 32;
                printPanel.add(falseLabel, c);
            }

            //---- trueTextField ----
            trueTextField.setText("Тест пройден");
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 1;
                c.gridy = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.ipadx = 32;
                printPanel.add(trueTextField, c);
            }

            //---- falseTextField ----
            falseTextField.setText("Тест не пройден ");
            falseTextField.setToolTipText("");
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 2;
                c.gridy = 1;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.ipadx = 32;
                printPanel.add(falseTextField, c);
            }

            //---- noteLabel ----
            noteLabel.setFont(noteLabel.getFont().deriveFont(noteLabel.getFont().getStyle() | Font.BOLD, noteLabel.getFont().getSize() + 1f));
            noteLabel.setText("<html><b><center>Текст примечания: ");
            {
                GridBagConstraints c = new GridBagConstraints();
                c.gridx = 0;
                c.gridy = 0;
                // gridheight 2 lets the note label span both the header row and the text-field row
                // at the left of the panel.
                c.gridheight = 2;
                c.fill = GridBagConstraints.HORIZONTAL;
                c.insets = new Insets(6, 6, 6, 6);
                printPanel.add(noteLabel, c);
            }
        }
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 8;
            c.gridwidth = 5;
            c.fill = GridBagConstraints.HORIZONTAL;
            getContentPane().add(printPanel, c);
        }

        //======== bottomPanel ========
        {
            bottomPanel.setLayout(new GridBagLayout());
        }
        {
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = 0;
            c.gridy = 1;
            c.gridwidth = 5;
            c.fill = GridBagConstraints.HORIZONTAL;
            getContentPane().add(bottomPanel, c);
        }
        // The constructor's later pack and setLocationRelativeTo(frame) replace this fixed size
        // and this screen-centred position.
        setSize(new Dimension(459, 499));
        setLocationRelativeTo(null);

        setTitle("Параметры:");
    }

    /**
     * Opens the dialog on its own with a new owner frame. Because the dialog is modal, setVisible
     * blocks until closeDialog hides it, and only then does System.exit end the process.
     */
    public static void main(String[] args)
    {
        new FrTestSettings(new JFrame()).setVisible(true);
        System.exit(0);
    }
}
