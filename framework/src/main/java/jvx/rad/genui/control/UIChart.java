/*
 * Creates a platform chart through the current factory and forwards every property and call to it.
 * The generic chart keeps no state of its own, so each getter reports what the platform chart
 * currently holds. The chart's data comes from the data book and the x and y column names set
 * here.
 */
package jvx.rad.genui.control;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IChart;

/**
 * The <code>UIChart</code> is a generic chart that shows columns of a data book.
 */
public class UIChart extends UIComponent<IChart> implements IChart
{
	/**
	 * Creates a new <code>UIChart</code>.
	 */
	public UIChart()
	{
		super(UIFactoryManager.getFactory().createChart());
	}

	/**
	 * {@inheritDoc}
	 */
	public int getChartStyle()
	{
		return uiResource.getChartStyle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setChartStyle(int pChartStyle)
	{
		uiResource.setChartStyle(pChartStyle);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getTitle()
	{
		return uiResource.getTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTitle(String pTitle)
	{
		// Unlike the titles of the group panel and internal frame, chart and axis titles are
		// passed on untranslated.
		uiResource.setTitle(pTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getXAxisTitle()
	{
		return uiResource.getXAxisTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setXAxisTitle(String pXAxisTitle)
	{
		uiResource.setXAxisTitle(pXAxisTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getYAxisTitle()
	{
		return uiResource.getYAxisTitle();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setYAxisTitle(String pYAxisTitle)
	{
		uiResource.setYAxisTitle(pYAxisTitle);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getXColumnName()
	{
		return uiResource.getXColumnName();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setXColumnName(String pXColumnName)
	{
		uiResource.setXColumnName(pXColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	public String[] getYColumnNames()
	{
		return uiResource.getYColumnNames();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setYColumnNames(String[] pYColumnNames)
	{
		uiResource.setYColumnNames(pYColumnNames);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return uiResource.getDataBook();
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		// The data book itself is passed on, with no platform conversion.
		uiResource.setDataBook(pDataBook);
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		uiResource.notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// A ModelException from the platform chart reaches the caller unchanged.
		uiResource.saveEditing();
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		uiResource.cancelEditing();
	}
}
