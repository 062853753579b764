/*
 * Renders table cells as bold, right-aligned numbers with four decimal places, reusing one
 * formatted text field for every cell. Selected cells take the table's selection colours, and
 * other cells take this renderer's own foreground and background.
 */
package ui;

import java.awt.Color;
import java.awt.Font;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.JTable;

public final class DecimalCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

    /**
     * A single field serves every cell, so each call overwrites the state left by the previous one
     * before the table paints it.
     */
    private javax.swing.JFormattedTextField ed = new javax.swing.JFormattedTextField();

    public DecimalCellRenderer() {
        ed.setOpaque(true);
        ed.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        Font f = ed.getFont().deriveFont(Font.BOLD, ed.getFont().getSize()+2);
        ed.setFont(f);
        ed.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
                new javax.swing.text.NumberFormatter(new DecimalFormat("#0.0000"))));
        ed.setHorizontalAlignment(javax.swing.SwingConstants.TRAILING);
    }
    
    @Override
    public java.awt.Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {
        
        // The "#0.0000" formatter pads or rounds to four decimals, so 1.5 shows as "1.5000" and
        // 0.25 shows as "0.2500".
        ed.setValue(value);

        if (isSelected) {
            ed.setForeground(table.getSelectionForeground());
            ed.setBackground(table.getSelectionBackground());
        } else {
            Color color = this.getBackground();
            ed.setForeground(super.getForeground());
            if(color != null)
                ed.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue()));
            else
                ed.setBackground(null);
        }

        return ed;
    }
    
}
