package jvx.rad.ui.control;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.IComponent;

/**
 * The <code>IGauge</code> is the platform independent definition of a gauge that shows the value of one column of a data row between a minimum and a maximum, with warning and error ranges.
 */
public interface IGauge extends IComponent, IControl
{
	/** A speedometer. */
	public static final int STYLE_SPEEDOMETER = 0;

	/** A linear meter. */
	public static final int STYLE_METER = 1;

	/** A ring. */
	public static final int STYLE_RING = 2;

	/** A flat bar. */
	public static final int STYLE_FLAT = 3;

	/**
	 * Gets the gauge style: one of the STYLE_* constants.
	 * 
	 * @return the gauge style: one of the STYLE_* constants
	 */
	public int getGaugeStyle();

	/**
	 * Sets the gauge style: one of the STYLE_* constants.
	 * 
	 * @param pGaugeStyle the gauge style
	 */
	public void setGaugeStyle(int pGaugeStyle);

	/**
	 * Gets the title.
	 * 
	 * @return the title
	 */
	public String getTitle();

	/**
	 * Sets the title.
	 * 
	 * @param pTitle the title
	 */
	public void setTitle(String pTitle);

	/**
	 * Gets the data row with the value.
	 * 
	 * @return the data row with the value
	 */
	public IDataRow getDataRow();

	/**
	 * Sets the data row with the value.
	 * 
	 * @param pDataRow the data row
	 */
	public void setDataRow(IDataRow pDataRow);

	/**
	 * Gets the column with the value.
	 * 
	 * @return the column with the value
	 */
	public String getColumnName();

	/**
	 * Sets the column with the value.
	 * 
	 * @param pColumnName the column name
	 */
	public void setColumnName(String pColumnName);

	/**
	 * Sets the column with the label text shown with the value.
	 * 
	 * @param pLabelColumnName the label column name
	 */
	public void setLabelColumnName(String pLabelColumnName);

	/**
	 * Gets the minimum value.
	 * 
	 * @return the minimum value
	 */
	public double getMinValue();

	/**
	 * Sets the minimum value.
	 * 
	 * @param pMinValue the min value
	 */
	public void setMinValue(double pMinValue);

	/**
	 * Gets the maximum value.
	 * 
	 * @return the maximum value
	 */
	public double getMaxValue();

	/**
	 * Sets the maximum value.
	 * 
	 * @param pMaxValue the max value
	 */
	public void setMaxValue(double pMaxValue);

	/**
	 * Gets the value below which the gauge shows a warning.
	 * 
	 * @return the value below which the gauge shows a warning
	 */
	public double getMinWarningValue();

	/**
	 * Sets the value below which the gauge shows a warning.
	 * 
	 * @param pMinWarningValue the min warning value
	 */
	public void setMinWarningValue(double pMinWarningValue);

	/**
	 * Gets the value above which the gauge shows a warning.
	 * 
	 * @return the value above which the gauge shows a warning
	 */
	public double getMaxWarningValue();

	/**
	 * Sets the value above which the gauge shows a warning.
	 * 
	 * @param pMaxWarningValue the max warning value
	 */
	public void setMaxWarningValue(double pMaxWarningValue);

	/**
	 * Gets the value below which the gauge shows an error.
	 * 
	 * @return the value below which the gauge shows an error
	 */
	public double getMinErrorValue();

	/**
	 * Sets the value below which the gauge shows an error.
	 * 
	 * @param pMinErrorValue the min error value
	 */
	public void setMinErrorValue(double pMinErrorValue);

	/**
	 * Gets the value above which the gauge shows an error.
	 * 
	 * @return the value above which the gauge shows an error
	 */
	public double getMaxErrorValue();

	/**
	 * Sets the value above which the gauge shows an error.
	 * 
	 * @param pMaxErrorValue the max error value
	 */
	public void setMaxErrorValue(double pMaxErrorValue);
}
