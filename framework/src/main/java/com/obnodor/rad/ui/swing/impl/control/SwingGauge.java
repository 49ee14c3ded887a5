/*
 * Shows one numeric column of a bound data row, drawn by a nested GaugePanel as a flat bar or as a
 * ring, meter or speedometer arc. The gauge holds the settings, and every setter repaints. At
 * paint time the panel reads the value and label through getValue and getLabel, maps the value
 * onto the min to max range as a ratio clamped to 0..1, and colors it with colorOf. colorOf checks
 * the optional warning and error limits, where NaN means a limit is unset.
 */
package com.obnodor.rad.ui.swing.impl.control;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import com.obnodor.rad.ui.swing.impl.SwingComponent;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IGauge;

/**
 * The Swing implementation of {@link IGauge}: paints the value of a column of a data row on a scale from the
 * minimum to the maximum value, green, in the warning range yellow and in the error range red.
 */
public class SwingGauge extends SwingComponent<SwingGauge.GaugePanel> implements IGauge
{
	/** the gauge style. */
	private int gaugeStyle = STYLE_SPEEDOMETER;

	/** the title. */
	private String title;

	/** the data row. */
	private IDataRow dataRow;

	/** the column of the value. */
	private String columnName;

	/** the column of the label. */
	private String labelColumnName;

	/** the minimum value. */
	private double minValue;

	/** the maximum value. */
	private double maxValue = 100;

	/** the lower warning limit. */
	private double minWarningValue = Double.NaN;

	/** the upper warning limit. */
	private double maxWarningValue = Double.NaN;

	/** the lower error limit. */
	private double minErrorValue = Double.NaN;

	/** the upper error limit. */
	private double maxErrorValue = Double.NaN;

	/**
	 * Creates a gauge.
	 */
	public SwingGauge()
	{
		super(new GaugePanel());

		// The panel reads everything through this back-reference, so it is set right after
		// construction.
		resource.gauge = this;
	}

	/** {@inheritDoc} */
	public int getGaugeStyle()
	{
		return gaugeStyle;
	}

	/** {@inheritDoc} */
	public void setGaugeStyle(int pGaugeStyle)
	{
		gaugeStyle = pGaugeStyle;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public String getTitle()
	{
		return title;
	}

	/** {@inheritDoc} */
	public void setTitle(String pTitle)
	{
		title = pTitle;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/** {@inheritDoc} */
	public void setDataRow(IDataRow pDataRow)
	{
		// Detaches from the old row first, so only the current row has this gauge as a control.
		if (dataRow != null)
		{
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		notifyRepaint();
	}

	/** {@inheritDoc} */
	public String getColumnName()
	{
		return columnName;
	}

	/** {@inheritDoc} */
	public void setColumnName(String pColumnName)
	{
		columnName = pColumnName;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public void setLabelColumnName(String pLabelColumnName)
	{
		labelColumnName = pLabelColumnName;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public double getMinValue()
	{
		return minValue;
	}

	/** {@inheritDoc} */
	public void setMinValue(double pMinValue)
	{
		minValue = pMinValue;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public double getMaxValue()
	{
		return maxValue;
	}

	/** {@inheritDoc} */
	public void setMaxValue(double pMaxValue)
	{
		maxValue = pMaxValue;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public double getMinWarningValue()
	{
		return minWarningValue;
	}

	/** {@inheritDoc} */
	public void setMinWarningValue(double pMinWarningValue)
	{
		minWarningValue = pMinWarningValue;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public double getMaxWarningValue()
	{
		return maxWarningValue;
	}

	/** {@inheritDoc} */
	public void setMaxWarningValue(double pMaxWarningValue)
	{
		maxWarningValue = pMaxWarningValue;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public double getMinErrorValue()
	{
		return minErrorValue;
	}

	/** {@inheritDoc} */
	public void setMinErrorValue(double pMinErrorValue)
	{
		minErrorValue = pMinErrorValue;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public double getMaxErrorValue()
	{
		return maxErrorValue;
	}

	/** {@inheritDoc} */
	public void setMaxErrorValue(double pMaxErrorValue)
	{
		maxErrorValue = pMaxErrorValue;
		resource.repaint();
	}

	/** {@inheritDoc} */
	public void notifyRepaint()
	{
		// Queued on the event dispatch thread, so the call returns at once from any thread.
		SwingUtilities.invokeLater(resource::repaint);
	}

	/** {@inheritDoc} */
	public void saveEditing()
	{
		// a gauge does not edit
	}

	/** {@inheritDoc} */
	public void cancelEditing()
	{
		// a gauge does not edit
	}

	/**
	 * Gets the current value.
	 *
	 * @return the value or NaN
	 */
	double getValue()
	{
		try
		{
			// NaN stands for no value: no row, no column, a null or non-number value, or a failed
			// read; the panel then draws an empty gray gauge.
			Object value = dataRow == null || columnName == null ? null : dataRow.getValue(columnName);

			return value instanceof Number ? ((Number)value).doubleValue() : Double.NaN;
		}
		catch (ModelException me)
		{
			return Double.NaN;
		}
	}

	/**
	 * Gets the label.
	 *
	 * @return the label or the title
	 */
	String getLabel()
	{
		try
		{
			// Without a label column the title is shown, and a failed read falls back to the title
			// too.
			if (dataRow != null && labelColumnName != null)
			{
				return dataRow.getValueAsString(labelColumnName);
			}
		}
		catch (ModelException me)
		{
			// the title is shown
		}

		return title;
	}

	/**
	 * Gets the color of a value.
	 *
	 * @param pValue the value
	 * @return red in the error range, yellow in the warning range, green otherwise
	 */
	Color colorOf(double pValue)
	{
		// Error limits are tested before warning limits, so a value past both is red; limits are
		// inclusive, so with a max error of 90 the value 90 is already red.
		if ((!Double.isNaN(minErrorValue) && pValue <= minErrorValue) || (!Double.isNaN(maxErrorValue) && pValue >= maxErrorValue))
		{
			return new Color(0xd32f2f);
		}
		if ((!Double.isNaN(minWarningValue) && pValue <= minWarningValue) || (!Double.isNaN(maxWarningValue) && pValue >= maxWarningValue))
		{
			return new Color(0xf9a825);
		}

		return new Color(0x388e3c);
	}

	/**
	 * The component that paints the gauge.
	 */
	public static final class GaugePanel extends JComponent
	{
		/** the gauge. */
		private SwingGauge gauge;

		/**
		 * Creates the panel.
		 */
		GaugePanel()
		{
			setPreferredSize(new Dimension(150, 150));
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected void paintComponent(Graphics pGraphics)
		{
			Graphics2D g = (Graphics2D)pGraphics.create();

			try
			{
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

				double value = gauge.getValue();
				double range = gauge.maxValue - gauge.minValue;
				// The ratio is clamped to 0..1, so values outside the range pin to an end: min 0,
				// max 100 and value 25 give 0.25, and equal min and max give 0.
				double ratio = Double.isNaN(value) || range == 0 ? 0 : Math.max(0, Math.min(1, (value - gauge.minValue) / range));

				FontMetrics fm = g.getFontMetrics();

				// Whole numbers print without a decimal part, so 42.0 shows as 42 while 42.5 stays
				// 42.5.
				String text = Double.isNaN(value) ? "" : (value == Math.rint(value) ? String.valueOf((long)value) : String.valueOf(value));
				String label = gauge.getLabel();

				Color color = Double.isNaN(value) ? Color.LIGHT_GRAY : gauge.colorOf(value);

				if (gauge.gaugeStyle == STYLE_FLAT)
				{
					// The flat bar is at most 20 pixels tall, or a third of the height on small
					// panels, and is centered vertically.
					int height = Math.min(20, getHeight() / 3);
					int y = (getHeight() - height) / 2;

					g.setColor(Color.LIGHT_GRAY);
					g.fillRect(0, y, getWidth(), height);
					g.setColor(color);
					// The colored part covers the ratio's share of the width, on top of the gray
					// track.
					g.fillRect(0, y, (int)(getWidth() * ratio), height);
					g.setColor(getForeground());

					if (label != null)
					{
						g.drawString(label, 0, y - 4);
					}

					g.drawString(text, getWidth() - fm.stringWidth(text), y + height + fm.getAscent() + 2);
				}
				else
				{
					// The arc sits in a centered square, 20 pixels smaller than the shorter side.
					int size = Math.min(getWidth(), getHeight()) - 20;
					int x = (getWidth() - size) / 2;
					int y = (getHeight() - size) / 2;

					// Arc angles run counterclockwise from 3 o'clock, and negative extents go
					// clockwise: the ring makes a full turn from 12 o'clock, the meter a quarter
					// turn from 225 degrees, and any other style, speedometer included, sweeps 270
					// degrees from 225.
					int start = gauge.gaugeStyle == STYLE_RING ? 90 : 225;
					int extent = gauge.gaugeStyle == STYLE_RING ? -360 : (gauge.gaugeStyle == STYLE_METER ? -90 : -270);

					// The stroke is a tenth of the size but at least 4 pixels, with butt caps so
					// the ends stay square.
					g.setStroke(new BasicStroke(Math.max(4, size / 10f), BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
					g.setColor(Color.LIGHT_GRAY);
					g.drawArc(x, y, size, size, start, extent);
					g.setColor(color);
					// The value arc is the gray track's extent scaled by the ratio; a ratio of 0.5
					// on the speedometer gives -135 degrees.
					g.drawArc(x, y, size, size, start, (int)Math.round(extent * ratio));

					g.setColor(getForeground());
					// The number is centered in the middle of the arc, and the label goes just
					// below the arc's square.
					g.drawString(text, (getWidth() - fm.stringWidth(text)) / 2, getHeight() / 2 + fm.getAscent() / 2);

					if (label != null)
					{
						g.drawString(label, (getWidth() - fm.stringWidth(label)) / 2, y + size + fm.getAscent());
					}
				}
			}
			finally
			{
				g.dispose();
			}
		}
	}
}
