package jvx.rad.ui.control;

import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.IComponent;

/**
 * The <code>IChart</code> is the platform independent definition of a chart that shows the rows of a data book: one column for the x axis and one or more columns for the y values.
 */
public interface IChart extends IComponent, ITableControl
{
	/** Lines. */
	public static final int STYLE_LINES = 0;

	/** Filled areas. */
	public static final int STYLE_AREA = 1;

	/** Vertical bars. */
	public static final int STYLE_BARS = 2;

	/** Horizontal bars. */
	public static final int STYLE_HBARS = 3;

	/** A pie. */
	public static final int STYLE_PIE = 4;

	/**
	 * Gets the chart style: one of the STYLE_* constants.
	 * 
	 * @return the chart style: one of the STYLE_* constants
	 */
	public int getChartStyle();

	/**
	 * Sets the chart style: one of the STYLE_* constants.
	 * 
	 * @param pChartStyle the chart style
	 */
	public void setChartStyle(int pChartStyle);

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
	 * Gets the title of the x axis.
	 * 
	 * @return the title of the x axis
	 */
	public String getXAxisTitle();

	/**
	 * Sets the title of the x axis.
	 * 
	 * @param pXAxisTitle the x axis title
	 */
	public void setXAxisTitle(String pXAxisTitle);

	/**
	 * Gets the title of the y axis.
	 * 
	 * @return the title of the y axis
	 */
	public String getYAxisTitle();

	/**
	 * Sets the title of the y axis.
	 * 
	 * @param pYAxisTitle the y axis title
	 */
	public void setYAxisTitle(String pYAxisTitle);

	/**
	 * Gets the column with the x values.
	 * 
	 * @return the column with the x values
	 */
	public String getXColumnName();

	/**
	 * Sets the column with the x values.
	 * 
	 * @param pXColumnName the x column name
	 */
	public void setXColumnName(String pXColumnName);

	/**
	 * Gets the columns with the y values.
	 * 
	 * @return the columns with the y values
	 */
	public String[] getYColumnNames();

	/**
	 * Sets the columns with the y values.
	 * 
	 * @param pYColumnNames the y column names
	 */
	public void setYColumnNames(String[] pYColumnNames);
}
