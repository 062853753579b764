/*
 * Renders InjectorModel list entries, such as combo box items, by their name. Colors come from the
 * look and feel's combo box renderer keys.
 */
package ui.test;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.UIManager;

import ui.InjectorModel;

final class InjectorModelRenderer extends DefaultListCellRenderer {
	@Override
	public final Component getListCellRendererComponent(
			final JList<?> list,
			final java.lang.Object value,
			final int index,
			final boolean isSelected,
			final boolean cellHasFocus ) {
		// A null value shows as empty text. Any other value must be an InjectorModel, or the cast
		// throws.
		final JLabel result = (JLabel)super.getListCellRendererComponent( list, value == null ? "" : ( (InjectorModel)value ).name, index, isSelected,
				cellHasFocus );

		result.setText( value == null ? "" : ( (InjectorModel)value ).name );
		result.setOpaque( true );

		if( isSelected ) {
			// new Color(getRGB()) makes an opaque plain Color. Each key must be defined, or
			// getColor returns null and this line throws.
			result.setBackground( new Color( UIManager.getColor( "ComboBox:\"ComboBox.listRenderer\"[Selected].background" ).getRGB() ) );
			result.setForeground( new Color( UIManager.getColor( "ComboBox:\"ComboBox.listRenderer\"[Selected].textForeground" ).getRGB() ) );
		}else {
			result.setBackground( new Color( UIManager.getColor( "ComboBox:\"ComboBox.listRenderer\".background" ).getRGB() ) );
			result.setForeground( new Color( UIManager.getColor( "ComboBox.foreground" ).getRGB() ) );
		}
		return result;
	}

	@Override
	public final void setBackground(
			Color col ) {
		super.setBackground( col );
	}

	@Override
	public final void setForeground(
			Color col ) {
		// Every foreground, including the ones set above, ends up black.
		super.setForeground( Color.black );
	}
}
