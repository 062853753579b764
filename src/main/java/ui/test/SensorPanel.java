/*
 * Shows one sensor station: two read-only vertical sliders whose markers are drawn by a
 * ValueSliderUI, a progress bar beneath them, and a small grid of BIP, inductance and temperature
 * readouts. Outside code pushes readings through the setters. These forward slider values and
 * target/tolerance ranges to the two ValueSliderUI objects and format the readouts as label text.
 * The constructor lays everything out on a GridBagLayout, installs the custom slider UIs, then
 * zeroes every reading and disables the panel. Enabling or disabling the panel through setEnabled
 * also clears both sliders' ranges and values.
 */
package ui.test;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SensorPanel extends javax.swing.JPanel {

    private final static Logger LOG = LoggerFactory.getLogger(SensorPanel.class);

    /**
     * Goes to the ValueSliderUI installed on the left slider, not to the JSlider itself, so the
     * slider's own int value is left unchanged. The field is only assigned near the end of the
     * constructor, so this must not be called earlier.
     */
    public final void setLeftValue(double value) {
        this.leftSliderUi.setCurrentValue(value);
    }

    /**
     * Same as setLeftValue, for the right slider's UI.
     */
    public final void setRightValue(double value) {
        this.rightSliderUi.setCurrentValue(value);
    }

    /**
     * Uses one decimal place in the default locale, so 21.37 is shown as 21.4, or with a comma
     * where that locale uses one.
     */
    public final void setTemperature(double value) {
        this.temperatureValueLabel.setText(String.format("%.1f", value));
    }

    /**
     * Prints the Integer as text: 120 becomes "120", and a null becomes the word null.
     */
    public final void setBipValue(Integer value) {
        this.bipValueLabel.setText(String.format("%s", value));
    }

    public final void setInductanceValue(Integer value) {
        this.inductanceValueLabel.setText(String.format("%s", value));
    }

    /**
     * Hands the target and tolerance to the left slider's UI. setEnabled resets this to (0, 0), so
     * a range set before enabling the panel is lost.
     */
    public final void setLeftRange(double target, double tolerance) {
        this.leftSliderUi.configureRange(target, tolerance);
    }

    public final void setRightRange(double target, double tolerance) {
        this.rightSliderUi.configureRange(target, tolerance);
    }
    /**
     * Custom slider UIs that hold the displayed value and range; both are final and are created in
     * the constructor after the sliders exist.
     */
    private final ValueSliderUI leftSliderUi;
    private final ValueSliderUI rightSliderUi;
    private javax.swing.JLabel spareLabel;
    private javax.swing.JSlider leftSlider;
    private javax.swing.JSlider rightSlider;
    private javax.swing.JLabel bipTitleLabel;
    private javax.swing.JLabel processingLabel;
    private javax.swing.JLabel presenceLabel;
    private javax.swing.JLabel inductanceTitleLabel;
    private javax.swing.JLabel temperatureTitleLabel;
    private javax.swing.JLabel bipValueLabel;
    private javax.swing.JLabel inductanceValueLabel;
    private javax.swing.JLabel temperatureValueLabel;
    private javax.swing.JPanel valuesPanel;
    /**
     * The only public component, so outside code can update it directly; it starts with "..."
     * painted in place of a percentage.
     */
    public javax.swing.JProgressBar progressBar;

    /**
     * Creates new form SensorPanel
     */
    public SensorPanel() {
        // Every component is created first, so the layout blocks below can configure and add them
        // in any order.
        spareLabel = new javax.swing.JLabel();
        leftSlider = new javax.swing.JSlider();
        rightSlider = new javax.swing.JSlider();
        progressBar = new javax.swing.JProgressBar();
        presenceLabel = new javax.swing.JLabel();
        processingLabel = new javax.swing.JLabel();
        valuesPanel = new javax.swing.JPanel();
        temperatureValueLabel = new javax.swing.JLabel();
        bipValueLabel = new javax.swing.JLabel();
        bipTitleLabel = new javax.swing.JLabel();
        inductanceValueLabel = new javax.swing.JLabel();
        inductanceTitleLabel = new javax.swing.JLabel();
        temperatureTitleLabel = new javax.swing.JLabel();

        spareLabel.setText("jLabel5");

        // A titled border with an empty caption frames the whole panel.
        setBorder(javax.swing.BorderFactory.createTitledBorder("")); // NOI18N
        setLayout(new GridBagLayout());

        // Both sliders keep the JSlider default range of 0 to 100, labeled every 10 with a minor
        // tick every 2. They start disabled and never take keyboard focus.
        leftSlider.setMajorTickSpacing(10);
        leftSlider.setMinorTickSpacing(2);
        leftSlider.setOrientation(javax.swing.JSlider.VERTICAL);
        leftSlider.setPaintLabels(true);
        leftSlider.setPaintTicks(true);
        leftSlider.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        leftSlider.setEnabled(false);
        leftSlider.setFocusable(false);
        {
            // Row 2, column 0, with weight 1 in both directions and BOTH fill, so the sliders
            // absorb all extra height and share extra width equally.
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 0;
                gbc_this.gridy = 2;
                gbc_this.fill = GridBagConstraints.BOTH;
                gbc_this.weightx = 1.0;
                gbc_this.weighty = 1.0;
            }
            add(leftSlider, gbc_this);
        }

        rightSlider.setMajorTickSpacing(10);
        rightSlider.setMinorTickSpacing(2);
        rightSlider.setOrientation(javax.swing.JSlider.VERTICAL);
        rightSlider.setPaintLabels(true);
        rightSlider.setPaintTicks(true);
        rightSlider.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        rightSlider.setEnabled(false);
        rightSlider.setFocusable(false);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 1;
                gbc_this.gridy = 2;
                gbc_this.fill = GridBagConstraints.BOTH;
                gbc_this.weightx = 1.0;
                gbc_this.weighty = 1.0;
            }
            add(rightSlider, gbc_this);
        }

        // The font is bold and 2 points larger than the default progress-bar font; the painted
        // string replaces the usual percentage text.
        progressBar.setFont(progressBar.getFont().deriveFont(progressBar.getFont().getStyle() | java.awt.Font.BOLD, progressBar.getFont().getSize() + 2));
        progressBar.setString("...");
        progressBar.setStringPainted(true);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 0;
                gbc_this.gridy = 3;
                // Spans both slider columns in row 3.
                gbc_this.gridwidth = 2;
                gbc_this.fill = GridBagConstraints.BOTH;
                gbc_this.weightx = 2.0;
            }
            add(progressBar, gbc_this);
        }

        // Captions sit above each slider in row 0, bold and 2 points smaller. Row 1 holds no
        // component, so GridBagLayout gives it no height and the sliders sit right under the
        // captions.
        presenceLabel.setFont(presenceLabel.getFont().deriveFont(presenceLabel.getFont().getStyle() | java.awt.Font.BOLD, presenceLabel.getFont().getSize() - 2));
        presenceLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        presenceLabel.setText("Налив");
        presenceLabel.setEnabled(false);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 0;
                gbc_this.gridy = 0;
                gbc_this.fill = GridBagConstraints.HORIZONTAL;
                gbc_this.weightx = 1.0;
            }
            add(presenceLabel, gbc_this);
        }

        processingLabel.setFont(processingLabel.getFont().deriveFont(processingLabel.getFont().getStyle() | java.awt.Font.BOLD, processingLabel.getFont().getSize() - 2));
        processingLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        processingLabel.setText("Обратка");
        processingLabel.setEnabled(false);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 1;
                gbc_this.gridy = 0;
                gbc_this.fill = GridBagConstraints.HORIZONTAL;
                gbc_this.weightx = 1.0;
            }
            add(processingLabel, gbc_this);
        }

        // Nested grid: titles go in column 0, aligned toward the values, and readouts go in column
        // 1. Rows 0, 1 and 2 hold BIP, inductance and temperature, whatever order they are added
        // in.
        valuesPanel.setLayout(new GridBagLayout());

        // Each readout is a white, bevelled, right-aligned label. ipadx widens it by 32 pixels
        // beyond its text, and the insets keep 3 pixels around it. The "- - -" placeholder is
        // replaced by the constructor's zero setters right after layout.
        temperatureValueLabel.setBackground(new Color(255, 255, 255));
        temperatureValueLabel.setFont(temperatureValueLabel.getFont().deriveFont(temperatureValueLabel.getFont().getStyle() | java.awt.Font.BOLD));
        temperatureValueLabel.setForeground(new Color(255, 51, 51));
        temperatureValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        temperatureValueLabel.setText("- - -");
        temperatureValueLabel.setAlignmentX(1.0F);
        temperatureValueLabel.setAlignmentY(1.0F);
        temperatureValueLabel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        temperatureValueLabel.setEnabled(false);
        // Opaque makes the white background visible. setEnabled later ties opacity to the enabled
        // state, so the white box only shows while the panel is enabled.
        temperatureValueLabel.setOpaque(true);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 1;
                gbc_this.gridy = 2;
                gbc_this.fill = GridBagConstraints.HORIZONTAL;
                gbc_this.ipadx = 32;
                gbc_this.anchor = GridBagConstraints.LINE_START;
                gbc_this.weightx = 1.0;
                gbc_this.insets = new Insets(3, 3, 3, 3);
            }
            valuesPanel.add(temperatureValueLabel, gbc_this);
        }

        bipValueLabel.setBackground(new Color(255, 255, 255));
        bipValueLabel.setFont(bipValueLabel.getFont().deriveFont(bipValueLabel.getFont().getStyle() | java.awt.Font.BOLD));
        bipValueLabel.setForeground(new Color(0, 0, 255));
        bipValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        bipValueLabel.setText("- - -");
        bipValueLabel.setAlignmentX(1.0F);
        bipValueLabel.setAlignmentY(1.0F);
        bipValueLabel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        bipValueLabel.setEnabled(false);
        bipValueLabel.setOpaque(true);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 1;
                gbc_this.gridy = 0;
                gbc_this.fill = GridBagConstraints.HORIZONTAL;
                gbc_this.ipadx = 32;
                gbc_this.anchor = GridBagConstraints.LINE_START;
                gbc_this.weightx = 1.0;
                gbc_this.insets = new Insets(3, 3, 3, 3);
            }
            valuesPanel.add(bipValueLabel, gbc_this);
        }

        // Titles use an explicit 12-point bold sansserif font, unlike the readouts, whose fonts
        // derive from the default label font.
        bipTitleLabel.setFont(new java.awt.Font("sansserif", java.awt.Font.BOLD, 12));
        bipTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        bipTitleLabel.setText("BIP");
        bipTitleLabel.setEnabled(false);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 0;
                gbc_this.gridy = 0;
                gbc_this.anchor = GridBagConstraints.LINE_END;
            }
            valuesPanel.add(bipTitleLabel, gbc_this);
        }

        inductanceValueLabel.setBackground(new Color(255, 255, 255));
        inductanceValueLabel.setFont(inductanceValueLabel.getFont().deriveFont(inductanceValueLabel.getFont().getStyle() | java.awt.Font.BOLD));
        inductanceValueLabel.setForeground(new Color(0, 153, 153));
        inductanceValueLabel.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        inductanceValueLabel.setText("- - -");
        inductanceValueLabel.setAlignmentX(1.0F);
        inductanceValueLabel.setAlignmentY(1.0F);
        inductanceValueLabel.setBorder(javax.swing.BorderFactory.createBevelBorder(javax.swing.border.BevelBorder.LOWERED));
        inductanceValueLabel.setEnabled(false);
        inductanceValueLabel.setOpaque(true);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 1;
                gbc_this.gridy = 1;
                gbc_this.fill = GridBagConstraints.HORIZONTAL;
                gbc_this.ipadx = 32;
                gbc_this.anchor = GridBagConstraints.LINE_START;
                gbc_this.weightx = 1.0;
                gbc_this.insets = new Insets(3, 3, 3, 3);
            }
            valuesPanel.add(inductanceValueLabel, gbc_this);
        }

        inductanceTitleLabel.setFont(new java.awt.Font("sansserif", java.awt.Font.BOLD, 12));
        inductanceTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        inductanceTitleLabel.setText("Инд. (µH)");
        inductanceTitleLabel.setEnabled(false);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 0;
                gbc_this.gridy = 1;
                gbc_this.anchor = GridBagConstraints.LINE_END;
            }
            valuesPanel.add(inductanceTitleLabel, gbc_this);
        }

        temperatureTitleLabel.setFont(new java.awt.Font("sansserif", java.awt.Font.BOLD, 12));
        temperatureTitleLabel.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        temperatureTitleLabel.setText("Темп. (°\u0421)");
        temperatureTitleLabel.setEnabled(false);
        {
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 0;
                gbc_this.gridy = 2;
                gbc_this.anchor = GridBagConstraints.LINE_END;
            }
            valuesPanel.add(temperatureTitleLabel, gbc_this);
        }
        {
            // The values panel sits in row 4 across both columns and three rows with no fill, so
            // it keeps its preferred size and is centered under the progress bar.
            GridBagConstraints gbc_this = new GridBagConstraints();
            {
                gbc_this.gridx = 0;
                gbc_this.gridy = 4;
                gbc_this.gridwidth = 2;
                gbc_this.gridheight = 3;
                gbc_this.weightx = 2.0;
            }
            add(valuesPanel, gbc_this);
        }

        // The custom UIs are created and installed only after layout. The value and range setters
        // below dereference these fields, so they must come after this.
        leftSliderUi = new ValueSliderUI(leftSlider);
        leftSlider.setUI(leftSliderUi);

        rightSliderUi = new ValueSliderUI(rightSlider);
        rightSlider.setUI(rightSliderUi);

        // Starting readings: both sliders at 0 with a (0, 0) range, temperature shown as 0.0, and
        // BIP and inductance shown as 0.
        setLeftValue(0.);
        setLeftRange(0., 0.);

        setRightValue(0.);
        setRightRange(0., 0.);

        setTemperature(0.);

        setBipValue(0);

        setInductanceValue(0);

        // Starts disabled. This override also clears the opacity set earlier on the readouts,
        // hiding their white background, and resets the slider ranges and values again.
        setEnabled(false);

        {
            // deriveFont(float) changes only the size, so the temperature readout stays bold and
            // ends up 2 points larger than the other readouts.
            temperatureValueLabel.setFont(temperatureValueLabel.getFont().deriveFont(temperatureValueLabel.getFont().getSize() + 2.f));
        }
    }

    /**
     * Passes the state on to every caption, readout, slider and the progress bar, because
     * disabling a JPanel does not disable its children. Both enabling and disabling reset ranges,
     * then values, to zero, so callers must set them after enabling. Readout text is left as it
     * was.
     */
    @Override
    public final void setEnabled(final boolean enabled) {
        presenceLabel.setEnabled(enabled);
        processingLabel.setEnabled(enabled);
        bipTitleLabel.setEnabled(enabled);
        inductanceTitleLabel.setEnabled(enabled);
        temperatureTitleLabel.setEnabled(enabled);

        bipValueLabel.setEnabled(enabled);
        inductanceValueLabel.setEnabled(enabled);
        temperatureValueLabel.setEnabled(enabled);

        // While disabled, the transparent readouts drop their white fill and blend with the panel.
        bipValueLabel.setOpaque(enabled);
        inductanceValueLabel.setOpaque(enabled);
        temperatureValueLabel.setOpaque(enabled);

        leftSlider.setEnabled(enabled);
        rightSlider.setEnabled(enabled);

        progressBar.setEnabled(enabled);

        setLeftRange(0., 0.);
        setRightRange(0., 0.);

        setLeftValue(0.);
        setRightValue(0.);

        // The panel's own flag is set last, after all children have been updated.
        super.setEnabled(enabled);
    }
}
