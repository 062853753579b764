/*
 * Modal dialog that picks a template injector and a target code, and leaves the chosen InjectorC3I
 * in the public field target. The constructor builds the widgets in initComponents, which calls
 * loadInjectors to fill the injectors list. That list gets a new-template copy of the source
 * injector's parameters, then the registry entries from C3I.findInjector for the source family and
 * for F45, then each matching row of tb_injector_hist parsed from JSON. The combo box model reads
 * straight from that list, so combo indices and list positions match. Because the dialog is modal,
 * setVisible(true) returns only after close; target then holds the choice, or null if the dialog
 * was dismissed.
 */
package evroZa;

import config.ConfigStore;
import db.SqlStatement;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FrdC3I extends JDialog {
    /**
     * Receives the SQL and JSON errors caught in loadInjectors.
     */
    private static final Logger logger = LoggerFactory.getLogger(FrdC3I.class);
    private javax.swing.JPanel buttonPanel;
    private JButton closeButton;
    private javax.swing.JComboBox<String> templateCombo;
    private javax.swing.JFormattedTextField codeField;
    private JLabel templateLabel;
    private JLabel codeLabel;
    private javax.swing.JPanel inputPanel;
    private javax.swing.JButton runButton;

    /**
     * Position 0 is always the new-template copy built in loadInjectors, so after loading the list
     * is never empty and the run handler can index it with the combo's selected index.
     */
    private ArrayList<InjectorC3I> injectors = new ArrayList<>();

    /**
     * Overrides only the read side, so the combo always shows the current contents of injectors.
     * The superclass keeps only the selected item, which is the String returned by getElementAt.
     */
    private final DefaultComboBoxModel injectorModel =
            new DefaultComboBoxModel() {
                @Override
                public final Object getElementAt(int i) {
                    // The combo displays and selects each entry's target code string, not the
                    // InjectorC3I object.
                    return injectors.get(i).getP_TARGET_CODE();
                }

                @Override
                public final int getSize() {
                    return injectors.size();
                }
            };

    /**
     * Seeds entry 0 and supplies the family name used both for registry lookup and as the SQL key
     * prefix; it must be non-null because loadInjectors dereferences it.
     */
    private final InjectorC3I sourceInjector;
    /**
     * Stays null unless the run button passes validation.
     */
    public InjectorC3I target;

    public FrdC3I(java.awt.Frame parent, InjectorC3I sourceInjector) {
        super(parent, true);
        this.sourceInjector = sourceInjector;
        // Must run after sourceInjector is assigned, since initComponents ends by calling
        // loadInjectors, which reads it.
        initComponents();
    }

    /**
     * Index 0 (new template) or -1 lets the user type a code. Any other index locks the field and
     * shows that entry's code, e.g. a registry entry for F45 shows "F45" followed by 17 zeros, 20
     * characters.
     */
    private void onTemplateChanged() {
        codeLabel.setEnabled(templateCombo.getSelectedIndex() <= 0);
        codeField.setEnabled(templateCombo.getSelectedIndex() <= 0);
        if (templateCombo.getSelectedIndex() > 0) {
            codeField.setValue(templateCombo.getSelectedItem().toString());
        }
    }
    
    /**
     * Hiding first releases the caller blocked in the modal setVisible(true); dispose then frees
     * the native window.
     */
    private void close() {
        setVisible(false);
        dispose();
    }

    /**
     * Standalone launcher: uses Nimbus when installed, otherwise keeps the default look and feel
     * after logging the failure.
     */
    public static void main(String args[]) {
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(FrdC3I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(FrdC3I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(FrdC3I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FrdC3I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }
        
        java.awt.EventQueue.invokeLater(
                new Runnable() {
                    @Override
                    public void run() {
                        // If the F25 lookup returns null, loadInjectors throws a
                        // NullPointerException on its first read of the source.
                        FrdC3I dialog = new FrdC3I(new javax.swing.JFrame(), C3I.findInjector("F25"));
                        dialog.addWindowListener(new ExitOnWindowClose());
                        dialog.setVisible(true);
                    }
                });
    }

    /**
     * Builds an input panel (template column, code column) above a button row, then loads the
     * entries and packs. The four combo items set here are replaced once loadInjectors installs
     * injectorModel.
     */
    private void initComponents() {
        java.awt.GridBagConstraints gridBagConstraints;

        inputPanel = new javax.swing.JPanel();
        templateLabel = new JLabel();
        templateCombo = new javax.swing.JComboBox<>();
        codeLabel = new JLabel();
        codeField = new javax.swing.JFormattedTextField();
        buttonPanel = new javax.swing.JPanel();
        runButton = new javax.swing.JButton();
        closeButton = new JButton();

        // Настройка основного окна
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Кодирование C2I");
        addWindowListener(
                new java.awt.event.WindowAdapter() {
                    @Override
                    public void windowClosing(java.awt.event.WindowEvent evt) {
                        FrdC3I.this.close();
                    }
                });

        java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
        layout.columnWidths = new int[] {0, 5, 0};
        // Rows 0 and 2 hold the input and button panels; row 1 is a 5-pixel gap.
        layout.rowHeights = new int[] {0, 5, 0};
        getContentPane().setLayout(layout);

        inputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        inputPanel.setLayout(new java.awt.GridBagLayout());

        templateLabel.setFont(
                templateLabel.getFont().deriveFont(templateLabel.getFont().getStyle() | java.awt.Font.BOLD));
        templateLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        templateLabel.setText("Шаблон");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 6);
        inputPanel.add(templateLabel, gridBagConstraints);

        templateCombo.setModel(
                new javax.swing.DefaultComboBoxModel<>(new String[] {"Item 1", "Item 2", "Item 3", "Item 4"}));
        // This listener also fires when loadInjectors selects an entry, because the listener is
        // already in place at that point.
        templateCombo.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        onTemplateChanged();
                    }
                });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        inputPanel.add(templateCombo, gridBagConstraints);

        codeLabel.setFont(codeLabel.getFont().deriveFont(codeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        codeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        codeLabel.setText("Код");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 6);
        inputPanel.add(codeLabel, gridBagConstraints);

        codeField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        // Twenty characters, the length the run handler requires for a new template;
        // onTemplateChanged overwrites it when a stored entry is selected.
        codeField.setText("01234567890123456789");
        codeField.addFocusListener(new FocusGainListener());
        codeField.addActionListener(new EnterActionListener());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.weightx = 1.0;
        inputPanel.add(codeField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(inputPanel, gridBagConstraints);

        buttonPanel.setLayout(new java.awt.GridBagLayout());

        runButton.setBackground(new java.awt.Color(102, 255, 0));
        runButton.setFont(runButton.getFont().deriveFont(runButton.getFont().getStyle() | java.awt.Font.BOLD));
        runButton.setText("Выполнить");
        runButton.addActionListener(
                new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
                        // Only the new-template entry is checked, because other entries lock the
                        // field to their stored code. Example: typing "ABC" (length 3) shows the
                        // error, returns focus to the field and leaves target unchanged.
                        if ((templateCombo.getSelectedIndex() == 0) && (codeField.getText().length() != 20)) {
                            JOptionPane.showMessageDialog(
                                    null,
                                    "Не указано код форсунки!",
                                    "Ошибка запуска теста:",
                                    javax.swing.JOptionPane.ERROR_MESSAGE);
                            codeField.requestFocusInWindow();
                            return;
                        }
                        // Indexes the list directly because the model mirrors it. JComboBox finds
                        // the selected index by scanning for the first element equal to the
                        // selected string, so two entries with the same code both resolve to the
                        // earlier one.
                        target = injectors.get(templateCombo.getSelectedIndex());
                        // Stores the typed code on the chosen entry itself, which is the same
                        // object now held in target.
                        injectors.get(templateCombo.getSelectedIndex()).setP_TARGET_CODE(codeField.getText());
                        close();
                    }
                });

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        buttonPanel.add(runButton, gridBagConstraints);
        // Enter in the dialog activates runButton as the root pane's default button.
        getRootPane().setDefaultButton(runButton);

        closeButton.setBackground(new java.awt.Color(255, 204, 204));
        closeButton.setFont(closeButton.getFont().deriveFont(closeButton.getFont().getStyle() | java.awt.Font.BOLD));
        closeButton.setText("Закрыть");
        closeButton.addActionListener(
                new java.awt.event.ActionListener() {
                    @Override
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        FrdC3I.this.close();
                    }
                });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        buttonPanel.add(closeButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LAST_LINE_END;
        getContentPane().add(buttonPanel, gridBagConstraints);

        // pack below replaces this size with the preferred size, but setLocationRelativeTo runs
        // first, so centering is computed for 548x141.
        setSize(new java.awt.Dimension(548, 141));
        setLocationRelativeTo(null);

        // Runs after templateCombo and codeField exist, because it installs the model and calls
        // onTemplateChanged.
        loadInjectors();

        pack();

        String cancelName = "cancel";
        javax.swing.InputMap inputMap =
                getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        KeyStroke escapeKeyStroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        // Escape anywhere inside the focused window closes the dialog, the same as the close
        // button.
        inputMap.put(escapeKeyStroke, cancelName);
        getRootPane()
                .getActionMap()
                .put(
                        cancelName,
                        new AbstractAction() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                FrdC3I.this.close();
                            }
                        });
    }

    /**
     * The list order is fixed: new template, registry entries, then history rows oldest first.
     * Selecting the last entry therefore picks the newest history row, or else the last registry
     * entry, or else the new template.
     */
    private void loadInjectors() {

        // Copies references, the method value and all flow values from the source. The new
        // instance keeps its own empty test-data lists and null calc maps.
        InjectorC3I injector = new InjectorC3I();
        injector.setP_FAM_NAME(sourceInjector.getP_FAM_NAME());
        injector.setP_INJ_REF(sourceInjector.getP_INJ_REF());
        injector.setP_TARGET_REF(sourceInjector.getP_TARGET_REF());
        injector.setP_TARGET_CODE("Новый шаблон");
        injector.setP_SOURCE_CODE("Новый шаблон");
        injector.setP_FAM_METHODCK(sourceInjector.getP_FAM_METHODCK());
        injector.setP_Q_ORIGINE(sourceInjector.getP_Q_ORIGINE());
        injector.setP_Q_P2_CMIN(sourceInjector.getP_Q_P2_CMIN());
        injector.setP_Q_P2_CMAX(sourceInjector.getP_Q_P2_CMAX());
        // Set phase 3 parameters
        injector.setP_Q1_P3(sourceInjector.getP_Q1_P3());
        injector.setP_Q2_P3(sourceInjector.getP_Q2_P3());
        injector.setP_Q3_P3(sourceInjector.getP_Q3_P3());
        injector.setP_Q4_P3(sourceInjector.getP_Q4_P3());
        // Set phase 4 parameters
        injector.setP_Q0_P4(sourceInjector.getP_Q0_P4());
        injector.setP_Q1_P4(sourceInjector.getP_Q1_P4());
        injector.setP_Q2_P4(sourceInjector.getP_Q2_P4());
        injector.setP_Q3_P4(sourceInjector.getP_Q3_P4());
        injector.setP_Q4_P4(sourceInjector.getP_Q4_P4());
        injectors.add(injector);

        // Appended only when the registry knows the source family. Its code becomes the family
        // name plus 17 zeros, e.g. "F25" gives a 20-character code.
        if (C3I.findInjector(sourceInjector.getP_FAM_NAME()) != null) {
            injector = C3I.findInjector(sourceInjector.getP_FAM_NAME());
            injector.setP_TARGET_CODE(injector.getP_FAM_NAME() + "00000000000000000");
            injectors.add(C3I.findInjector(sourceInjector.getP_FAM_NAME()));
        }

        // Added whenever found. If the source family is itself F45, the list gets two entries from
        // the same lookup.
        if (C3I.findInjector("F45") != null) {
            injector = C3I.findInjector("F45");
            injector.setP_TARGET_CODE(injector.getP_FAM_NAME() + "00000000000000000");
            injectors.add(C3I.findInjector(injector.getP_FAM_NAME()));
        }

        // Returns rows with local = 1 whose key starts with the family name, oldest verstamp
        // first. With the prefix match, family "F2" would also match keys beginning "F25".
        try (SqlStatement s = new SqlStatement(
            "SELECT " +
                    "id,         " +
                    "TO_CHAR(verstamp, 'YYYY-mm-dd HH24:MI:SS') AS time,        " +
                    "verstamp,        " +
                    "key,        " +
                    "serial_numb,       " +
                    "value " +
                    " FROM tb_injector_hist " +
                    "WHERE local = :local " +
                    "    AND key LIKE :key || '%' " +
                    "ORDER BY verstamp ASC",
                ConfigStore.getConnection())) {
            s.setParameter("local", 1);
            s.setParameter("key", sourceInjector.getP_FAM_NAME());
            ResultSet r = s.executeQuery();
            while (r.next()) {
                try {
                    String vJsonStr = r.getString("value");

                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
                    // Extra JSON properties are ignored rather than failing the row; the two
                    // serialization settings do not affect reading.
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    injector = mapper.readValue(vJsonStr, InjectorC3I.class);

                    injectors.add(injector);
                } catch (IOException ex) {
                    logger.error("", ex);
                }
            }
        } catch (SQLException ex) {
            logger.error("", ex);
        }

        templateCombo.setModel(injectorModel);
        // The size is at least 1, so the index is never negative.
        templateCombo.setSelectedIndex(templateCombo.getModel().getSize() - 1);
        onTemplateChanged();
    }
}
