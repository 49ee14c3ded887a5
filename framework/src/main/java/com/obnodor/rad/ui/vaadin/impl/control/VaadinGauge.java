/*
 * Displays the numeric value of one data row column as a progress bar, with a caption and CSS
 * classes that mark warning and error ranges. Every setter that changes what is shown stores its
 * value and calls notifyRepaint, which reads the row again and recomputes the fill, the caption
 * and the range classes from all fields at once, so the setters may be called in any order. The
 * style number is kept as a suffix of a CSS class.
 */
package com.obnodor.rad.ui.vaadin.impl.control;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.ui.ProgressBar;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IGauge;

/**
 * The Vaadin implementation of {@link IGauge}: a Vaadin {@link ProgressBar} filled by the value of a column
 * of a data row on the scale from the minimum to the maximum value. The caption shows the label (the label
 * column or the title) and the value; the CSS class <code>jvxgaugeerror</code> marks a value in the error
 * range, <code>jvxgaugewarning</code> one in the warning range. The gauge style is the CSS class
 * <code>jvxgauge</code> followed by the style number.
 */
public class VaadinGauge extends VaadinComponent<ProgressBar> implements IGauge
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
	 * Creates a new gauge.
	 */
	public VaadinGauge()
	{
		super(new ProgressBar());

		resource.addStyleName("jvxgauge");
		// The style class is built from the number, so style 3 gives jvxgauge3.
		resource.addStyleName("jvxgauge" + gaugeStyle);
	}

	/** {@inheritDoc} */
	public int getGaugeStyle()
	{
		return gaugeStyle;
	}

	/** {@inheritDoc} */
	public void setGaugeStyle(int pGaugeStyle)
	{
		// The old class is removed before the field changes, because its name is derived from the
		// old number.
		resource.removeStyleName("jvxgauge" + gaugeStyle);

		gaugeStyle = pGaugeStyle;

		resource.addStyleName("jvxgauge" + gaugeStyle);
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
		notifyRepaint();
	}

	/** {@inheritDoc} */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/** {@inheritDoc} */
	public void setDataRow(IDataRow pDataRow)
	{
		// Leaving the old row before joining the new one keeps the gauge a control of at most one
		// row.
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
		notifyRepaint();
	}

	/** {@inheritDoc} */
	public void setLabelColumnName(String pLabelColumnName)
	{
		labelColumnName = pLabelColumnName;
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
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
		notifyRepaint();
	}

	/**
	 * Shows the current value of the data row: the filled part, the caption and the range class.
	 */
	public void notifyRepaint()
	{
		// NaN marks the lack of a numeric value: it leaves the bar empty and clears both range
		// classes; values read before a model failure are kept.
		double value = Double.NaN;
		String label = title;
		String text = "";

		try
		{
			Object current = dataRow == null || columnName == null ? null : dataRow.getValue(columnName);

			// A value that is null or not a Number keeps NaN and an empty text, so only the label
			// is shown.
			if (current instanceof Number)
			{
				value = ((Number)current).doubleValue();
				text = dataRow.getValueAsString(columnName);
			}

			// A label column replaces the title; without one the title, which may be null, is the
			// label.
			if (dataRow != null && labelColumnName != null)
			{
				label = dataRow.getValueAsString(labelColumnName);
			}
		}
		catch (ModelException me)
		{
			// no value is shown
		}

		double range = maxValue - minValue;

		// The fill is the value's share of the range, held to 0..1: with min 0 and max 100 a value
		// of 25 fills 0.25 and 150 fills 1; a range where max is not above min leaves the bar at
		// 0.
		resource.setValue(Double.isNaN(value) || range <= 0 ? 0f : (float)Math.max(0, Math.min(1, (value - minValue) / range)));
		// Without a label the text alone is the caption; title Speed with text 25 gives Speed: 25,
		// and an empty text gives just Speed.
		resource.setCaption(label == null ? text : label + (text.length() > 0 ? ": " + text : ""));

		// A NaN limit is off; lower limits match at or below and upper limits at or above, so with
		// maxErrorValue 90 the value 90 is an error.
		boolean error = !Double.isNaN(value) && ((!Double.isNaN(minErrorValue) && value <= minErrorValue) || (!Double.isNaN(maxErrorValue) && value >= maxErrorValue));
		// Error wins: a value inside both ranges gets only the error class.
		boolean warning = !Double.isNaN(value) && !error
						  && ((!Double.isNaN(minWarningValue) && value <= minWarningValue) || (!Double.isNaN(maxWarningValue) && value >= maxWarningValue));

		resource.setStyleName("jvxgaugeerror", error);
		resource.setStyleName("jvxgaugewarning", warning);
	}

	/**
	 * A gauge does not edit: there is nothing to save.
	 */
	public void saveEditing()
	{
		// a gauge does not edit
	}

	/**
	 * A gauge does not edit: there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// a gauge does not edit
	}

}	// VaadinGauge
