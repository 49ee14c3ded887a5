/*
 * A table showing a data book. View flags are stored as component properties for the client. The
 * book, column view, translation, formatter and tool tip are held in fields. setDataBook rebinds
 * the table as a control through WebControlUtil.bind and calls notifyRepaint, which publishes the
 * selected row. When no column view is set, getColumnView derives one from the book. startEditing
 * counts requests so that each request is sent as a new value.
 */
package com.obnodor.rad.ui.web.impl.control;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.ICellToolTip;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.TranslationMap;

/**
 * A table of the web UI: it shows a data book. The client gets the rows with the data responses; the table holds
 * the view settings and is a control of its data book.
 */
public class WebTable extends WebComponent implements ITable
{
	/** the data book. */
	private IDataBook dataBook;
	
	/** the column view. */
	private ColumnView columnView;
	
	/** the translation. */
	private TranslationMap translation;
	
	/** the cell formatter. */
	private ICellFormatter cellFormatter;
	
	/** the cell tool tip. */
	private ICellToolTip cellToolTip;
	
	/** the counter of start editing requests. */
	private int editingRequests;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public ColumnView getColumnView()
	{
		// With no explicit view, the view is read from the book's row definition for ITableControl
		// on every call. It is never stored, so a later book change gives a different view.
		if (columnView == null && dataBook != null)
		{
			return dataBook.getRowDefinition().getColumnView(ITableControl.class);
		}
		
		return columnView;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		// Passing null goes back to the view derived from the book.
		columnView = pColumnView;
		
		// Only the column names reach the client, not the view object.
		setProperty("columnNames", pColumnView == null ? null : pColumnView.getColumnNames());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public TranslationMap getTranslation()
	{
		return translation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		// The translation is kept on the server only; no property is set.
		translation = pTranslation;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCellToolTip(ICellToolTip pCellToolTip)
	{
		cellToolTip = pCellToolTip;
		
		// The client only learns whether a tool tip exists; the tool tip object stays on the
		// server.
		setProperty("cellToolTip", Boolean.valueOf(pCellToolTip != null));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isAutoResize()
	{
		return getBoolean("autoResize", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setAutoResize(boolean pAutoResize)
	{
		setProperty("autoResize", pAutoResize);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isShowHorizontalLines()
	{
		return getBoolean("showHorizontalLines", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setShowHorizontalLines(boolean pShowHorizontalLines)
	{
		setProperty("showHorizontalLines", pShowHorizontalLines);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isShowVerticalLines()
	{
		return getBoolean("showVerticalLines", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setShowVerticalLines(boolean pShowVerticalLines)
	{
		setProperty("showVerticalLines", pShowVerticalLines);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isTableHeaderVisible()
	{
		return getBoolean("tableHeaderVisible", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setTableHeaderVisible(boolean pTableHeaderVisible)
	{
		setProperty("tableHeaderVisible", pTableHeaderVisible);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setShowFocusRect(boolean pShowFocusRect)
	{
		setProperty("showFocusRect", pShowFocusRect);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setShowSelection(boolean pShowSelection)
	{
		setProperty("showSelection", pShowSelection);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setSortOnHeaderEnabled(boolean pSortOnHeaderEnabled)
	{
		setProperty("sortOnHeaderEnabled", pSortOnHeaderEnabled);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void startEditing()
	{
		// The counter makes each request store a value different from the last one (1, 2, 3 and so
		// on), so repeated requests can be told apart.
		editingRequests++;
		
		setProperty("startEditing", Integer.valueOf(editingRequests));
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
		// The old book is captured before the field is overwritten, so bind can detach the table
		// from it.
		IDataBook bookOld = dataBook;
		
		dataBook = pDataBook;
		
		setProperty(DATABOOK, pDataBook);
		
		WebControlUtil.bind(this, bookOld, pDataBook);
		
		// Republishes the selected row of the new book right away.
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public ICellFormatter getCellFormatter()
	{
		return cellFormatter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter)
	{
		// Unlike the editor, the table neither publishes the formatter nor repaints when it
		// changes.
		cellFormatter = pCellFormatter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isEditable()
	{
		// The table is editable when never set.
		return getBoolean("editable", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setEditable(boolean pEditable)
	{
		setProperty("editable", pEditable);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		// The value is null without a book; otherwise it is the book's selected row as an Integer.
		setProperty("selectedRow", dataBook == null ? null : Integer.valueOf(dataBook.getSelectedRow()));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// the client sends edited values directly to the data book, the server holds no pending value
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		// the client discards its own editing state, the server holds no pending value
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the cell tool tip.
	 * 
	 * @return the cell tool tip or <code>null</code>
	 */
	public ICellToolTip getCellToolTip()
	{
		return cellToolTip;
	}
	
}	// WebTable
