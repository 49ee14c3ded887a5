/*
 * A gauge that displays the value of one column of a data row. Its style, title and ranges are
 * stored as component properties. Changing the row, the value column or the label column calls
 * notifyRepaint. notifyRepaint reads the current value and the label text from the row and
 * publishes them as "value" and "label". The row is held in a field and bound as a control through
 * WebControlUtil.bind. The editing methods do nothing.
 */
package com.obnodor.rad.ui.web.impl.control;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IGauge;
import jvx.rad.util.ExceptionHandler;

/**
 * A gauge of the web UI: it shows the value of a column of a data row within its ranges.
 */
public class WebGauge extends WebComponent implements IGauge
{
	/** the data row. */
	private IDataRow dataRow;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public int getGaugeStyle()
	{
		// The style is 0 when it was never set.
		return getInt("gaugeStyle", 0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setGaugeStyle(int pGaugeStyle)
	{
		setProperty("gaugeStyle", pGaugeStyle);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return (String)getProperty("title", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTitle(String pTitle)
	{
		setProperty("title", pTitle);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow)
	{
		// The old row is captured before the field is overwritten, so bind can detach the gauge
		// from it.
		IDataRow rowOld = dataRow;
		
		dataRow = pDataRow;
		
		setProperty(DATAROW, pDataRow);
		
		// bind does nothing when the old and new row are the same object.
		WebControlUtil.bind(this, rowOld, pDataRow);
		
		// Publishes the value and label of the new row right away.
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return (String)getProperty(COLUMNNAME, null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName)
	{
		setProperty(COLUMNNAME, pColumnName);
		
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setLabelColumnName(String pColumnName)
	{
		setProperty("labelColumnName", pColumnName);
		
		// The label column has no getter here; notifyRepaint reads it straight from the property.
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public double getMinValue()
	{
		// An unset bound reads as 0.0. The Integer default and the boxed double stored by the
		// setter are both read through Number. The same holds for every range getter below.
		return ((Number)getProperty("minValue", Integer.valueOf(0))).doubleValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMinValue(double pMinValue)
	{
		setProperty("minValue", pMinValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public double getMaxValue()
	{
		return ((Number)getProperty("maxValue", Integer.valueOf(0))).doubleValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMaxValue(double pMaxValue)
	{
		setProperty("maxValue", pMaxValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public double getMinWarningValue()
	{
		return ((Number)getProperty("minWarningValue", Integer.valueOf(0))).doubleValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMinWarningValue(double pMinWarningValue)
	{
		setProperty("minWarningValue", pMinWarningValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public double getMaxWarningValue()
	{
		return ((Number)getProperty("maxWarningValue", Integer.valueOf(0))).doubleValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMaxWarningValue(double pMaxWarningValue)
	{
		setProperty("maxWarningValue", pMaxWarningValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public double getMinErrorValue()
	{
		return ((Number)getProperty("minErrorValue", Integer.valueOf(0))).doubleValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMinErrorValue(double pMinErrorValue)
	{
		setProperty("minErrorValue", pMinErrorValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public double getMaxErrorValue()
	{
		return ((Number)getProperty("maxErrorValue", Integer.valueOf(0))).doubleValue();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setMaxErrorValue(double pMaxErrorValue)
	{
		setProperty("maxErrorValue", pMaxErrorValue);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		String sColumn = getColumnName();
		String sLabelColumn = (String)getProperty("labelColumnName", null);
		
		try
		{
			// The value is published as the row returns it, without conversion; it is null without
			// a row or column.
			setProperty("value", dataRow == null || sColumn == null ? null : dataRow.getValue(sColumn));
			// The label is taken as a string from the label column and is null when none is set.
			setProperty("label", dataRow == null || sLabelColumn == null ? null : dataRow.getValueAsString(sLabelColumn));
		}
		catch (ModelException me)
		{
			// The value is set before the label. If reading the value throws, the label keeps its
			// old value and the exception goes to ExceptionHandler instead of the caller.
			ExceptionHandler.raise(me);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// the gauge edits no values
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		// the gauge edits no values
	}
	
}	// WebGauge
