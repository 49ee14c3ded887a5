/*
 * A chart whose settings (style, titles, column names) are stored as component properties for the
 * client. The data book is held in a field and also published as the DATABOOK property.
 * setDataBook moves the chart's control binding from the old book to the new one through
 * WebControlUtil.bind, and then calls notifyRepaint. notifyRepaint publishes the book's selected
 * row. The editing methods do nothing.
 */
package com.obnodor.rad.ui.web.impl.control;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IChart;

/**
 * A chart of the web UI: the client draws the columns of a data book.
 */
public class WebChart extends WebComponent implements IChart
{
	/** the data book. */
	private IDataBook dataBook;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public int getChartStyle()
	{
		// The style is 0 when it was never set.
		return getInt("chartStyle", 0);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setChartStyle(int pChartStyle)
	{
		setProperty("chartStyle", pChartStyle);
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
	public String getXAxisTitle()
	{
		return (String)getProperty("xAxisTitle", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setXAxisTitle(String pXAxisTitle)
	{
		setProperty("xAxisTitle", pXAxisTitle);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getYAxisTitle()
	{
		return (String)getProperty("yAxisTitle", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setYAxisTitle(String pYAxisTitle)
	{
		setProperty("yAxisTitle", pYAxisTitle);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getXColumnName()
	{
		return (String)getProperty("xColumnName", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setXColumnName(String pXColumnName)
	{
		setProperty("xColumnName", pXColumnName);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String[] getYColumnNames()
	{
		return (String[])getProperty("yColumnNames", null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setYColumnNames(String[] pYColumnNames)
	{
		setProperty("yColumnNames", pYColumnNames);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		// The old book is captured before the field is overwritten, so bind can detach the chart
		// from it.
		IDataBook bookOld = dataBook;
		
		dataBook = pDataBook;
		
		setProperty(DATABOOK, pDataBook);
		
		// bind does nothing when the old and new book are the same object.
		WebControlUtil.bind(this, bookOld, pDataBook);
		
		// Republishes the selected row right away, so it matches the new book.
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		// The value is null without a book; otherwise it is whatever getSelectedRow returns, boxed
		// as an Integer.
		setProperty("selectedRow", dataBook == null ? null : Integer.valueOf(dataBook.getSelectedRow()));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// the chart edits no values
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		// the chart edits no values
	}
	
}	// WebChart
