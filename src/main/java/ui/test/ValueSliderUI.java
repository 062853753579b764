/*
 * Turns a JSlider into a display-only gauge. configureRange fixes a target, a tolerance and a
 * rounded scale and builds ten tick labels. setCurrentValue maps a reading onto the slider value,
 * with scale mapping to 100, and onto a bold value label. Mouse input is stripped and replaced
 * with an adapter that reasserts the current value. Painting adds a state-colored bar, the stamped
 * value box and red, green and blue outlines for above, within and below the target range.
 */
package ui.test;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;
import javax.swing.plaf.basic.BasicSliderUI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ui.NumberUtil;

public class ValueSliderUI extends BasicSliderUI {

	private static final Logger logger = LoggerFactory.getLogger( ValueSliderUI.class );

	/**
	 * A single table object is reused for the slider's labels, keyed by slider value.
	 * configureRange clears and refills it.
	 */
	private final Hashtable<Integer, JComponent> labelCache;

	protected double target;
	protected double tolerance;
	protected double scale;

	public final void configureRange(
			final double newTargetValue,
			final double newToleranceValue ) {

		// The scale spans the target plus twice the tolerance. A sum that rounds to 0 falls back
		// to 100.
		scale = NumberUtil.round( newTargetValue + ( newToleranceValue * 2 ), 1 );
		scale = scale == 0.0 ? 100.0 : scale;
		target = newTargetValue;
		tolerance = newToleranceValue;

		// grow the scale until every tick value is a whole multiple of 0.1
		boolean factors[] = null;
		// At idx 1 the test needs scale×10 to be a multiple of 10, so the scale rises in steps of
		// 0.1 to a whole number. For example, target 1.2 with tolerance 0.1 gives 1.4, which fails
		// (14 % 10 = 4) and climbs to 2.0. Target 10 with tolerance 1 gives 12, which passes at
		// once.
		while( true ) {
			factors = new boolean[ 10 ];
			for( int idx = 0; idx < 10; idx++ ) {
				final double factorBase = NumberUtil.round( scale / 10.0 * idx * 100.0, 2 );
				final double moduloIdx = factorBase % 10.0;
				factors[ idx ] = moduloIdx == 0.0;
			}
			boolean good = true;
			for( int i = 0; i < 10; i++ ) {
				good = good && factors[ i ];
			}
			if( good ) {
				break;
			}
			scale = NumberUtil.round( scale + 0.1, 1 );
		}

		labelCache.clear();
		// Labels sit at slider values 0, 10 … 90 and show scale×idx/10; for a scale of 12 that is
		// 0.0, 1.2 … 10.8. No label is made for 100.
		for( int idx = 0; idx < 10; idx++ ) {
			final JLabel tick = new JLabel( String.format( "%.1f", scale / 10.0 * idx ).trim() );
			tick.setFont( tick.getFont().deriveFont( tick.getFont().getSize() - 4.0f ) );
			tick.setHorizontalAlignment( SwingConstants.LEFT );

			labelCache.put( idx * 10, tick );
		}

		owner.setLabelTable( labelCache );
		// Turning paintLabels off and on fires property changes, so the UI lays out the refilled
		// table again.
		owner.setPaintLabels( false );
		owner.setPaintLabels( true );

		setCurrentValue( 0.0 );
	}

	private double currentValue = 0;

	private final JSlider owner;

	public final void setCurrentValue(
			final double newCurrentValue ) {
		currentValue = newCurrentValue;
		int sliderValue = 0;
		// A reading of 6 with a scale of 12 gives round(50.0) = 50. The value label always shows
		// the reading itself, even when it lies beyond the scale.
		if( currentValue != 0.0 ) {
			sliderValue = (int)Math.round( currentValue / scale * 100 );
		}
		valueLabel.setText( String.format( "%.1f", currentValue ).trim() );
		owner.getModel().setValue( sliderValue );

		owner.revalidate();
	}

	public ValueSliderUI(
			final JSlider slider ) {
		super( slider );
		slider.setPaintTrack( false );
		// Listeners the slider already has are removed before the restoring adapter is attached
		// for clicks, motion and the wheel.
		for( final MouseListener listener : slider.getMouseListeners() ) {
			slider.removeMouseListener( listener );
		}
		// the slider is display-only: every mouse event restores the current value
		final MouseAdapter restore = new MouseAdapter() {
			@Override
			public final void mouseClicked(
					MouseEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}

			@Override
			public final void mouseMoved(
					MouseEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}

			@Override
			public final void mouseDragged(
					MouseEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}

			@Override
			public final void mouseWheelMoved(
					MouseWheelEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}

			@Override
			public final void mouseExited(
					MouseEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}

			@Override
			public final void mouseEntered(
					MouseEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}

			@Override
			public final void mouseReleased(
					MouseEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}

			@Override
			public final void mousePressed(
					MouseEvent evt ) {
				setCurrentValue( currentValue );
				evt.consume();
			}
		};
		slider.addMouseListener( restore );
		slider.addMouseMotionListener( restore );
		slider.addMouseWheelListener( restore );

		owner = slider;

		// Until configureRange runs, the table holds only a placeholder label at slider value 0.
		labelCache = new Hashtable<Integer, JComponent>();
		{
			final JLabel tick = new JLabel( "000.00" );

			labelCache.put( 0, tick );
		}
		owner.setLabelTable( labelCache );

		{
			// valueLabel is declared further down but is already set here, because field
			// initializers run before the rest of the constructor body.
			valueLabel.setHorizontalAlignment( SwingConstants.RIGHT );
			valueLabel.setFont( valueLabel.getFont().deriveFont( Font.BOLD, valueLabel.getFont().getSize() + 3.0f ) );
			valueLabel.setOpaque( true );
			valueLabel.setBorder( new SoftBevelBorder( SoftBevelBorder.LOWERED ) );
		}
	}

	// installUI adds the track listener after the constructor removed the mouse listeners: take it off again
	@Override
	protected void installListeners(
			final JSlider slider ) {
		super.installListeners( slider );
		slider.removeMouseListener( trackListener );
		slider.removeMouseMotionListener( trackListener );
	}

	private final JLabel valueLabel = new JLabel( "0.0" );

	@Override
	public void paintThumb(
			Graphics graphics ) {
		Graphics2D g2d = (Graphics2D)graphics;
		g2d.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
		g2d.setRenderingHint( RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY );
		g2d.setStroke( new BasicStroke( 2 ) );

		final Color thumbColor = getStateColor();

		if( slider.isEnabled() ) {
			g2d.setPaint( new GradientPaint( 0, 0, NumberUtil.withAlpha( thumbColor.darker().darker(), 0.8f ), contentRect.width / 2, 0,
					NumberUtil.withAlpha( thumbColor.brighter().brighter(), 0.2f ), true ) );
		}else {
			g2d.setPaint( NumberUtil.withAlpha( Color.LIGHT_GRAY, 0.8f ) );
		}

		// The value box is three thumb heights tall and stays inside the content area. With
		// content height 200 and thumb height 10, the box is 30 high. A thumb at y 190 places the
		// box at 171, and a thumb at y 50 places it at 46 when contentRect.y is at most 50.
		final int fillHeight = thumbRect.height * 3;
		final int labelW = contentRect.width - 2;
		final int labelX = contentRect.x + 2;
		final int labelY = thumbRect.y > ( contentRect.height - fillHeight ) ? Math.min( thumbRect.y, contentRect.height - fillHeight ) + 1
				: Math.max( thumbRect.y, contentRect.y ) - 4;

		g2d.fillRect( contentRect.x, labelY, contentRect.width + 2, contentRect.height + thumbRect.y + ( thumbRect.height / 2 ) );

		if( graphics != null ) {
			paintLabels( graphics );
		}

		if( slider.isEnabled() ) {
			valueLabel.setForeground( getStateColor().darker().darker() );
			valueLabel.setBackground( NumberUtil.withAlpha( Color.ORANGE, 0.5f ) );
		}else {
			valueLabel.setForeground( Color.GRAY );
			valueLabel.setBackground( NumberUtil.withAlpha( Color.GRAY, 0.2f ) );
		}
		// valueLabel is never added to the slider. It is stamped onto the slider's graphics at the
		// computed box.
		SwingUtilities.paintComponent( graphics, valueLabel, slider, labelX + 2, labelY + 2, labelW - 4 - 2, fillHeight );

		// Target Range--------------

		if( target > 0 && tolerance > 0 && scale > 0 ) {
			// Paint the target lines
			g2d.setStroke( new BasicStroke( 4 ) );

			int x = contentRect.x;
			int w = contentRect.width - 1;

			// Values map from the bottom of contentRect (0) to its top (scale). With y 0, height
			// 240, scale 12, target 10 and tolerance 1, the green box starts at 20 and is 40 high.
			// Red covers 0 to 20 and blue covers 60 to the bottom.
			int y = ( contentRect.y + contentRect.height ) - (int)( ( target + tolerance ) / scale * contentRect.height );
			int h = (int)( ( tolerance * 2 ) / scale * contentRect.height );
			int yy = contentRect.y;
			g2d.setPaint( new GradientPaint( 0, 0, NumberUtil.withAlpha( Color.GREEN.darker(), 0.5f ), contentRect.width / 2, 0,
					NumberUtil.withAlpha( Color.GREEN.darker().brighter().brighter(), 0.2f ), true ) );
			g2d.drawRect( x, y + 4 + 2, w, h - 4 - 2 );

			yy = contentRect.y;
			int hh = y - contentRect.y;
			g2d.setPaint( new GradientPaint( 0, 0, NumberUtil.withAlpha( Color.RED.darker(), 0.5f ), contentRect.width / 2, 0, NumberUtil.withAlpha( Color.RED.darker().brighter().brighter(), 0.2f ),
					true ) );
			g2d.drawRect( x, yy, w, hh - 4 - 2 );

			y = y + h;
			h = contentRect.y + contentRect.height - y;
			yy = y;
			g2d.setPaint( new GradientPaint( 0, 0, NumberUtil.withAlpha( Color.BLUE.darker(), 0.5f ), contentRect.width / 2, 0, NumberUtil.withAlpha( Color.BLUE.darker().brighter().brighter(), 0.2f ),
					true ) );
			g2d.drawRect( x, yy + 4, w, h );
		}
	}

	@Override
	public void paint(
			Graphics graphics,
			JComponent slider ) {
		// An exception while painting is logged together with the graphics and the slider, not
		// rethrown, and the rest of that paint is skipped.
		try {
			if( graphics != null && slider != null ) {
				if( graphics instanceof Graphics && slider instanceof JComponent ) {
					super.paint( graphics, slider );
					paintThumb( graphics );
				}
			}
		}catch( final Exception e ) {
			logger.error( "Graphics: {}", graphics );
			logger.error( "Component: {}", slider );
			logger.error( "{}", e.getMessage() );
		}
	}

	private Color getStateColor() {
		// The bounds count as green. With target 10 and tolerance 1, 8.9 is blue, 9.0 and 11.0 are
		// green, and 11.1 is red.
		if( this.currentValue < ( this.target - this.tolerance ) ) {
			return Color.BLUE.darker();
		}else if( this.currentValue > ( this.target + this.tolerance ) ) {
			return Color.RED;
		}else {
			return Color.GREEN.darker();
		}
	}

	@Override
	protected void calculateTrackRect() {
		// The zero-width track sits one fifth of the way across, inset by trackBuffer at the top
		// and the bottom.
		trackRect.x = contentRect.x + ( contentRect.width / 5 );
		trackRect.y = contentRect.y + trackBuffer;
		trackRect.width = 0;
		trackRect.height = contentRect.height - ( trackBuffer << 1 );
	}
}
