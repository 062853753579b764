/*
 * Builds a disabled vertical gauge panel. The top row holds an LED and a title, a bold flow
 * caption sits below, and a tick-marked slider drawn by ScaleSliderUI fills the rest. The
 * constructor lays out the widgets, attaches the custom slider UI, then computes the scale maximum
 * and label table on that UI object and resets its value to zero. Enabling or disabling the panel
 * is passed on to the caption and slider as well.
 */
package ui.pump;

import eu.hansolo.steelseries.extras.Led;
import eu.hansolo.steelseries.tools.LedColor;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;

import ui.NumberUtil;

@SuppressWarnings("serial")
public final class ScalePanel extends JPanel
{
  private JSlider           slider    = new JSlider();
  /**
   * Created only after jbInit, because it wraps the already configured slider; updateScale reads
   * and writes its base, reserve, scaleMax and labels fields.
   */
  private final ScaleSliderUI sliderUi;
  private JLabel            flowLabel = new JLabel();
  private JLabel            titleLabel= new JLabel();
  private Led               led       = new Led();

  public ScalePanel()
  {
    super();
    this.jbInit();
    // Must follow jbInit and precede updateScale, which dereferences sliderUi.
    this.sliderUi = new ScaleSliderUI(this.slider);
    this.slider.setUI(this.sliderUi);
    this.sliderUi.setValue(0);
    this.updateScale();
    // Runs the override below, so the caption and slider start greyed out too.
    this.setEnabled(false);
  }

  private void jbInit()
  {
    this.setBorder(BorderFactory.createTitledBorder(""));
    this.setLayout(new GridBagLayout());
    this.slider.setMajorTickSpacing(10);
    this.slider.setMinorTickSpacing(2);
    this.slider.setOrientation(SwingConstants.VERTICAL);
    this.slider.setPaintLabels(true);
    this.slider.setPaintTicks(true);
    this.slider.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    this.slider.setEnabled(false);
    this.slider.setFocusable(false);
    {
      GridBagConstraints constraints = 
          new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 2;
      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.weightx = 1;
      constraints.weighty = 1;
      // Row 2 has both weights at 1, so the slider takes all extra space below the LED, title and
      // caption rows.
      this.add(this.slider, constraints);
    }
    this.flowLabel.setFont(this.flowLabel.getFont().deriveFont(this.flowLabel.getFont().getStyle() | Font.BOLD,
      this.flowLabel.getFont().getSize() - 2));
    this.flowLabel.setHorizontalAlignment(SwingConstants.CENTER);
    this.flowLabel.setText("\u2211Q (l/h)");
    this.flowLabel.setEnabled(false);
    {
      GridBagConstraints constraints =
          new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 1;
      constraints.gridwidth = 2;
      constraints.fill = GridBagConstraints.HORIZONTAL;
      constraints.weightx = 1;
      this.add(this.flowLabel, constraints);
    }
    this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(this.titleLabel.getFont().getStyle() | Font.BOLD,
      this.titleLabel.getFont().getSize() - 4));
    this.titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
    this.titleLabel.setText("Title");
    this.titleLabel.setHorizontalTextPosition(SwingConstants.CENTER);
    {
      GridBagConstraints constraints = 
          new GridBagConstraints();
      constraints.gridx = 1;
      constraints.gridy = 0;
      constraints.fill = GridBagConstraints.BOTH;
      this.add(this.titleLabel, constraints);
    }
    this.led.setLedColor(LedColor.GREEN_LED);
    { 
      GridBagConstraints constraints =
          new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      this.add(this.led, constraints);
    }
  }

  private void updateScale()
  {
    // With base 200, the reserve is 100 and scaleMax becomes 200 + 100 * 2 = 400.
    this.sliderUi.base = 200;
    this.sliderUi.reserve  = this.sliderUi.base / 2;
    
    this.sliderUi.scaleMax =
      NumberUtil.round(this.sliderUi.base + this.sliderUi.reserve * 2, 1);

    // A zero maximum is replaced by 100, so the search starts from a nonzero range.
    double division = this.sliderUi.scaleMax;
    if (division == 0)
      division = 100.0;
    
    // raise the maximum in 0.1 steps until every tick value is round
    boolean appropriate = false;
    while (!appropriate)
    {
      this.sliderUi.scaleMax = division;
      
      boolean[] dividers = new boolean[10];
      for (int i = 0; i < 10; i++)
      {
        // A tick passes when its value times 100, rounded, ends in 0, meaning at most one decimal
        // place. For 400 each step is 40, giving 4000 * i, so the first pass succeeds and scaleMax
        // stays 400.
        dividers[i] =
          (NumberUtil.round((this.sliderUi.scaleMax / 10.0) * i * 100.0, 0)
          % 10.0) == 0.0;
      }

      appropriate = true;
      for (int i = 0; i < 10; i++)
      {
        appropriate = appropriate && dividers[i];
      }
      
      // Computed even on the final pass, but only scaleMax is used afterwards.
      division = NumberUtil.round(this.sliderUi.scaleMax + 0.1, 1);
    }

    this.sliderUi.labels.clear();
    for (int i = 0; i < 10; i++)
    {
      JLabel label =
        new JLabel(String.format("%.0f", this.sliderUi.scaleMax / 10.0 * i).trim());
      label.setFont(label.getFont().deriveFont((float)(label.getFont().getSize() - 4)));
      label.setHorizontalAlignment(SwingConstants.LEFT);

      // Keys 0 to 90 in steps of 10 put ten labels on JSlider's default 0 to 100 range. With
      // scaleMax 400 they read 0, 40, … 360, and the top position stays unlabelled.
      this.sliderUi.labels.put(i * 10, label);
    }
    this.sliderUi.slider.setLabelTable(this.sliderUi.labels);
    // Switching label painting off and on fires property changes that make the slider lay out the
    // new table.
    this.sliderUi.slider.setPaintLabels(false);
    this.sliderUi.slider.setPaintLabels(true);
    
    this.sliderUi.setValue(0);
  }

  @Override
  public void setEnabled(boolean enabled)
  {
    // The LED and title label are not updated here, because Component.setEnabled does not pass the
    // state to children.
    this.flowLabel.setEnabled(enabled);
    this.slider.setEnabled(enabled);
    super.setEnabled(enabled);
  }
}
