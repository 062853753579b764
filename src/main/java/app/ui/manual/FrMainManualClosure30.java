package app.ui.manual;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

import ui.InjectorModel;

final class FrMainManualClosure30
extends DefaultListCellRenderer {
    @Override
    public final Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        JLabel jLabel = (JLabel)super.getListCellRendererComponent(list, value == null ? "" : ((InjectorModel)value).name, index, isSelected, cellHasFocus);
        jLabel.setText(value == null ? "" : ((InjectorModel)value).name);
        jLabel.setOpaque(true);
        if (isSelected) {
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
