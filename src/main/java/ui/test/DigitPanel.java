/*
 * Builds a one-row display: a dot label, then a panel of channel labels that shows one or four
 * channels depending on the CHANEL_COUNT setting. The constructor reads the setting, creates the
 * labels through initComponents, then hides and removes the channels beyond the count. The color
 * setters pass each color on to every label and the inner panel, so the whole display shares one
 * foreground and one background.
 */
package ui.test;

import config.ConfigStore;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EtchedBorder;

public final class DigitPanel extends JPanel {

	/**
	 * Only 1 or 4 is ever used. The constructor lowers it to 1; otherwise it stays 4.
	 */
	private int channelCount = 4;

	JLabel dotLabel;

	private JPanel digitPanel;

	JLabel channel1Label;

	JLabel channel2Label;

	JLabel channel3Label;

	JLabel channel4Label;

	public DigitPanel() {
		super();

		// A missing or empty setting, or any value that contains the character 1 (such as "1" or
		// "12"), selects one channel. Every other value, such as "4" or "2", keeps four.
		if( ConfigStore.get( "CHANEL_COUNT" ) == null || ConfigStore.get( "CHANEL_COUNT" ).isEmpty() || ConfigStore.get( "CHANEL_COUNT" ).contains( "1" ) ) {
			channelCount = 1;
		}

		initComponents();

		channel1Label.setVisible( channelCount > 0 );
		channel2Label.setVisible( channelCount > 1 );
		channel3Label.setVisible( channelCount > 2 );
		channel4Label.setVisible( channelCount > 3 );

		// Hidden labels must also be removed because the no-argument GridLayout gives every added
		// component, visible or not, an equal cell in one row. With one channel, only the first
		// label is left, and it fills the panel.
		if( channelCount < 4 ) {
			digitPanel.remove( channel4Label );
		}
		if( channelCount < 3 ) {
			digitPanel.remove( channel3Label );
		}
		if( channelCount < 2 ) {
			digitPanel.remove( channel2Label );
		}

	}

	private void initComponents() {
		dotLabel = new JLabel();
		digitPanel = new JPanel();
		channel1Label = new JLabel();
		channel2Label = new JLabel();
		channel3Label = new JLabel();
		channel4Label = new JLabel();

		{ // this
			setLayout( new GridBagLayout() );

			{ // dotLabel
				dotLabel.setText( "." );
				dotLabel.setBorder( BorderFactory.createEtchedBorder() );
				dotLabel.setOpaque( true );

				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.fill = GridBagConstraints.VERTICAL;
				gbc.ipadx = 8;
				gbc.anchor = GridBagConstraints.WEST;
				add( dotLabel, gbc );
			}

			{ // digitPanel
				digitPanel.setLayout( new GridLayout() );

				channel1Label.setText( "0123456789" );
				channel1Label.setBorder( BorderFactory.createEtchedBorder( EtchedBorder.RAISED ) );
				channel1Label.setOpaque( true );
				digitPanel.add( channel1Label );

				channel2Label.setText( "." );
				channel2Label.setBorder( BorderFactory.createEtchedBorder( EtchedBorder.RAISED ) );
				channel2Label.setOpaque( true );
				digitPanel.add( channel2Label );

				channel3Label.setText( "." );
				channel3Label.setBorder( BorderFactory.createEtchedBorder( EtchedBorder.RAISED ) );
				channel3Label.setOpaque( true );
				digitPanel.add( channel3Label );

				channel4Label.setText( "." );
				channel4Label.setBorder( BorderFactory.createEtchedBorder( EtchedBorder.RAISED ) );
				channel4Label.setOpaque( true );
				digitPanel.add( channel4Label );

				GridBagConstraints gbc = new GridBagConstraints();
				gbc.gridx = 1;
				gbc.gridy = 0;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.anchor = GridBagConstraints.LINE_START;
				// The inner panel takes all spare width. The dot label keeps its preferred width
				// plus 8 pixels of padding.
				gbc.weightx = 1.0;
				add( digitPanel, gbc );
			}
		} // end of this
	}

	@Override
	public final void setForeground(
			final Color col ) {
		{
			// These setters can run from the JPanel constructor before initComponents has created
			// the labels, which is why the fields are checked for null. The digitPanel check also
			// covers the four channel labels, which initComponents creates together with it.
			if( dotLabel != null ) {
				dotLabel.setForeground( col );
			}
			if( digitPanel != null ) {
				digitPanel.setForeground( col );
				channel1Label.setForeground( col );
				channel2Label.setForeground( col );
				channel3Label.setForeground( col );
				channel4Label.setForeground( col );
			}
			super.setForeground( col );
		}
	}

	@Override
	public final void setBackground(
			final Color col ) {
		{
			if( dotLabel != null ) {
				dotLabel.setBackground( col );
			}
			if( digitPanel != null ) {
				digitPanel.setBackground( col );
				channel1Label.setBackground( col );
				channel2Label.setBackground( col );
				channel3Label.setBackground( col );
				channel4Label.setBackground( col );
			}
			super.setBackground( col );
		}
	}
}
