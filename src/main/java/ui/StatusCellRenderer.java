/*
 * Renders status cells as bold, left-aligned text in one reused formatted field. Selected cells
 * take the table's selection colours. Unselected cells take the renderer's defaults, or green when
 * the matching row in PumpTest.data or TestPlan.data reports isWorking().
 */
package ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTable;

import ui.pump.PumpTest;

public final class StatusCellRenderer extends javax.swing.table.DefaultTableCellRenderer {

    private javax.swing.JFormattedTextField ed = new javax.swing.JFormattedTextField();

    public StatusCellRenderer() {
        ed.setOpaque(true);
        ed.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        Font f = ed.getFont().deriveFont(Font.BOLD, ed.getFont().getSize() + 2);
        ed.setFont(f);
        ed.setHorizontalAlignment(javax.swing.SwingConstants.LEADING);
    }

    @Override
    public java.awt.Component getTableCellRendererComponent(JTable table, Object value,
            boolean isSelected, boolean hasFocus, int row, int column) {

        ed.setValue(value);

        if (isSelected) {
            ed.setForeground(table.getSelectionForeground());
            ed.setBackground(table.getSelectionBackground());
        } else {
            Color color = getBackground();
            ed.setForeground(super.getForeground());
            if (color != null) {
                ed.setBackground(new Color(color.getRed(), color.getGreen(), color.getBlue()));
            } else {
                ed.setBackground(null);
            }
            
            // The view row is converted to a model index so that sorted or filtered tables look up
            // the right entry. Each list is read only when it is non-empty, and the same index is
            // used for both lists. Because the check sits inside the unselected branch, the
            // selection colours always take precedence over green.
            if (PumpTest.data.size() > 0 && PumpTest.data.get(table.convertRowIndexToModel(row)).isWorking() 
                    ||  TestPlan.data.size() > 0 && TestPlan.data.get(table.convertRowIndexToModel(row)).isWorking() ) {
                ed.setBackground(new Color(70, 243, 116));             
            }
        }

        return ed;
    }

}
