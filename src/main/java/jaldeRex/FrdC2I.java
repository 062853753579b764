/*
 * Modal dialog for picking a C2I coding template or typing a new 16-hex-digit code, leaving the
 * result in the static field selected. The constructor builds the Swing layout and then calls
 * loadTemplates. loadTemplates puts a blank "new template" entry at index 0, appends templates
 * parsed from JSON in tb_injector_hist rows whose key starts with the function's code, and binds
 * the combo to a model that reads that list live. Changing the selection runs updateFields, which
 * allows code entry only for index 0. Execute, Close, Escape and the title-bar close all end in
 * closeDialog.
 */
package jaldeRex;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import lombok.SneakyThrows;

public class FrdC2I extends javax.swing.JDialog {
    private static final org.slf4j.Logger log = org.slf4j.LoggerFactory.getLogger(FrdC2I.class);
    
    private javax.swing.JButton closeButton;
    
    private javax.swing.JComboBox<String> templateCombo;
    /**
     * Holds the sixteen-character hex code; editable only while the new-template entry, or no
     * entry, is selected.
     */
    private javax.swing.JFormattedTextField codeField;
    
    private javax.swing.JLabel titleLabel;
    private javax.swing.JLabel codeLabel;
    
    private javax.swing.JPanel inputPanel;
    private javax.swing.JPanel buttonPanel;
    
    private javax.swing.JButton executeButton;
    
    /**
     * Backing list for the combo, and combo indices map one to one onto it. Index 0 is the blank
     * entry loadTemplates adds first, and later indices are database rows in the query's
     * newest-first order.
     */
    private ArrayList<Template> templates = new ArrayList<Template>();
    /**
     * Raw model that keeps no items of its own: size and elements are read from templates on every
     * call, so the combo shows each Template's text and picks up later edits to it. The selection
     * is still stored by DefaultComboBoxModel, so getSelectedItem returns that text string.
     */
    private final DefaultComboBoxModel model = new DefaultComboBoxModel () {
        
        @Override
        public final Object getElementAt(int index) {
            return templates.get(index).text;
        }
        
        @Override
        public final int getSize() {
            return templates.size();
        }
    };

    /**
     * Static, so it is shared by every FrdC2I instance. Execute sets it to the chosen Template and
     * Close sets it to null. Escape and the title-bar close leave the earlier value in place.
     */
    private static Template selected = null;
    
    /**
     * Supplies the key prefix that loadTemplates searches for; it is assigned before any UI work,
     * so it is set by the time loadTemplates runs.
     */
    private final ItemTemplates.FunctionRef function;

    public FrdC2I(java.awt.Frame parent, ItemTemplates.FunctionRef function) {
        // true makes the dialog modal, so setVisible(true) blocks its caller until closeDialog
        // hides it.
        super(parent, true);
        this.function = function;
        
        inputPanel = new javax.swing.JPanel();
        this.titleLabel = new javax.swing.JLabel();
        this.templateCombo = new javax.swing.JComboBox<String>();
        this.codeLabel = new javax.swing.JLabel();
        this.codeField = new javax.swing.JFormattedTextField();

        buttonPanel = new javax.swing.JPanel();
        executeButton = new javax.swing.JButton();
        closeButton = new javax.swing.JButton();

        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Кодирование C2I");
        // The title-bar close goes through closeDialog and does not change selected.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                closeDialog();
            }
        });

        // Content grid of three columns and three rows in which index 1 is a fixed 5-pixel spacer;
        // the input panel fills row 0 and the button panel sits in row 2.
        java.awt.GridBagLayout layout = new java.awt.GridBagLayout();
        layout.columnWidths = new int[] {0, 5, 0};
        layout.rowHeights = new int[] {0, 5, 0};
        getContentPane().setLayout(layout);

        this.inputPanel.setBorder(javax.swing.BorderFactory.createTitledBorder(""));
        this.inputPanel.setLayout(new java.awt.GridBagLayout());

        this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(this.titleLabel.getFont().getStyle() | java.awt.Font.BOLD));
        this.titleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.titleLabel.setText("Шаблон");
        java.awt.GridBagConstraints gridBagConstraints;
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 2.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 6);
        this.inputPanel.add(this.titleLabel, gridBagConstraints);

        // Placeholder items only; loadTemplates swaps in the template-backed model before the
        // dialog is shown.
        this.templateCombo.setModel(new javax.swing.DefaultComboBoxModel<String>(new String[] { "Item 1", "Item 2", "Item 3", "Item 4" }));
        // Attached before loadTemplates runs, so the setSelectedIndex call there can already
        // trigger updateFields.
        this.templateCombo.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent e) {
                updateFields();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.ipadx = 32;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 2.0;
        this.inputPanel.add(this.templateCombo, gridBagConstraints);

        this.codeLabel.setFont(this.codeLabel.getFont().deriveFont(this.codeLabel.getFont().getStyle() | java.awt.Font.BOLD));
        this.codeLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.codeLabel.setText("Код");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        gridBagConstraints.insets = new java.awt.Insets(0, 3, 0, 6);
        this.inputPanel.add(this.codeLabel, gridBagConstraints);

        try {
            // A mask of sixteen H characters accepts exactly sixteen hexadecimal digits, and
            // unfilled positions show as spaces, which the Execute check strips before counting.
            // If the mask fails to parse, the trace is printed and the field stays without a
            // formatter.
            this.codeField.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(new javax.swing.text.MaskFormatter("HHHHHHHHHHHHHHHH")));
        } catch (java.text.ParseException ex) {
            ex.printStackTrace();
        }
        this.codeField.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.codeField.setText("");
        this.codeField.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusGained(java.awt.event.FocusEvent evt) {
                ui.NumberUtil.handleFocusGained(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 8;
        this.inputPanel.add(this.codeField, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        getContentPane().add(this.inputPanel, gridBagConstraints);

        buttonPanel.setLayout(new java.awt.GridBagLayout());

        executeButton.setBackground(new java.awt.Color(102, 255, 0));
        executeButton.setFont(executeButton.getFont().deriveFont(executeButton.getFont().getStyle() | java.awt.Font.BOLD));
        executeButton.setText("Выполнить");
        executeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Only the new-template entry at index 0 needs a typed code. For example, "0A1B2C"
                // followed by ten mask spaces counts 6 characters after the spaces are removed and
                // is rejected, while sixteen digits pass.
                if (templateCombo.getSelectedIndex() == 0 && codeField.getText().replace(" ", "").length() != 16) {
                    javax.swing.JOptionPane.showMessageDialog(null, "Не указано код форсунки!", "Ошибка запуска теста:", JOptionPane.ERROR_MESSAGE);
                    codeField.requestFocusInWindow();

                    return;
                }

                // selected is the very Template held in templates, so writing its text also
                // changes what the combo shows for that entry. For a stored entry the text is then
                // cleared to empty, so only the new-template entry carries the typed code.
                selected = templates.get(templateCombo.getSelectedIndex());
                selected.text = codeField.getText();
                if (templateCombo.getSelectedIndex() > 0) selected.text = "";
                
                closeDialog();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        buttonPanel.add(this.executeButton, gridBagConstraints);
        // Pressing Enter anywhere in the dialog triggers Execute, which runs the same validation.
        getRootPane().setDefaultButton(executeButton);

        closeButton.setBackground(new java.awt.Color(255, 204, 204));
        closeButton.setFont(closeButton.getFont().deriveFont(closeButton.getFont().getStyle() | java.awt.Font.BOLD));
        closeButton.setText("Закрыть");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                // Close clears any earlier result, so selected is null after a cancel through this
                // button.
                selected = null;
                
                closeDialog();
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        buttonPanel.add(this.closeButton, gridBagConstraints);

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LAST_LINE_END;
        getContentPane().add(this.buttonPanel, gridBagConstraints);

        // pack() below replaces this size; it runs after loadTemplates so preferred sizes reflect
        // the loaded entries.
        setSize(new java.awt.Dimension(444, 141));
        setLocationRelativeTo(null);

        // Must come after the combo and code field exist, because it replaces the combo's model
        // and calls updateFields.
        loadTemplates();
        
        pack();
        
        String dialogCloseAction = "cancel";
        
        // Escape is bound at root-pane level for any focused child and closes the dialog like the
        // title bar, without touching selected.
        getRootPane().getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_ESCAPE, 0), dialogCloseAction);
        getRootPane().getActionMap().put(dialogCloseAction, new AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                closeDialog();
            }
        });
    }

    private void updateFields() {
        // Index 0 (new template) and -1 (nothing selected) enable input. Any stored entry disables
        // it and copies that entry's text into the field; for example, index 2 shows
        // templates.get(2).text.
        this.codeLabel.setEnabled(templateCombo.getSelectedIndex() <= 0);
        this.codeField.setEnabled(templateCombo.getSelectedIndex() <= 0);
        if (templateCombo.getSelectedIndex() > 0) codeField.setValue(templateCombo.getSelectedItem().toString());
    }

    /**
     * Hides, then disposes; because the dialog is modal, hiding releases the caller blocked in
     * setVisible(true).
     */
    private void closeDialog() {
        setVisible(false);
        dispose();
    }

    /**
     * Standalone launcher: it tries the Nimbus look and feel and then, on the event thread, opens
     * the dialog for function f01 with a new, never-shown JFrame as parent.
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
            // Look-and-feel failures are only logged, and startup continues with the current look
            // and feel.
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(FrdC2I.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        EventQueue.invokeLater(new Runnable() {
            public void run() {
                FrdC2I dialog = new FrdC2I(new javax.swing.JFrame(), new ItemTemplates.FunctionRef("f01"));
                // Ends the JVM when this dialog is closed from its title bar.
                dialog.addWindowListener(new ExitOnCloseListener());
                dialog.setVisible(true);
            }
        });
    }
    
    /**
     * SneakyThrows lets checked exceptions not caught below escape without a throws clause. The
     * blank entry is added first so that index 0 means new template everywhere in the class.
     */
    @SneakyThrows
    private void loadTemplates() {
        final Template newTemplate = new Template("Новый шаблон");
        templates.add( newTemplate );
        
        // Selects rows with local = 1 whose key begins with the function code, newest verstamp
        // first; only the value column is read below.
        try (db.SqlStatement command = new db.SqlStatement("SELECT id,         TO_CHAR(verstamp, 'YYYY-mm-dd HH24:MI:SS') AS time,        verstamp,        key,        serial_numb,       value  FROM tb_injector_hist WHERE local = :local     AND key LIKE :key || '%' ORDER BY verstamp DESC", config.ConfigStore.getConnection())) {
            // Uppercased, so a code of f01 matches keys beginning with F01.
            String key = function.code.toUpperCase();

            command.setParameter("local", 1);
            command.setParameter("key", key);

            ResultSet result = command.executeQuery();

            while (result.next()) {
                try {
                    String json = result.getString("value");

                    // A new mapper is built for each row and unknown JSON properties are ignored;
                    // the indent and non-null settings affect only writing, not this read.
                    ObjectMapper mapper = new ObjectMapper();
                    
                    mapper.configure(SerializationFeature.INDENT_OUTPUT, true);
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
                    
                    Template rec = mapper.readValue(json, Template.class);
                    
                    templates.add(rec);
                }
                catch (IOException err) {
                    log.error("", err);
                }
            }
        }
        catch (SQLException err) {
            log.error("", err);
        }
        
        this.templateCombo.setModel(this.model);
        // Selects the last entry. With no rows the size is 1, so index 0 (new template) is chosen.
        // With three rows the size is 4, so index 3 is chosen, which is the oldest row given the
        // descending order.
        this.templateCombo.setSelectedIndex(templateCombo.getModel().getSize()-1);
        
        // Called explicitly so the code field matches the selection even if setSelectedIndex fired
        // no action event.
        updateFields();
    }
}
