/*
 * A tree fed by an array of data books, one per level. The array is copied on the way in and on
 * the way out, so callers cannot change it behind the tree. setDataBooks unbinds every old book
 * and binds every new one through WebControlUtil.bind, then calls notifyRepaint. getActiveDataBook
 * picks the deepest level that has a selected row. notifyRepaint publishes the index of that book
 * as "activeLevel". The node formatter is only stored.
 */
package com.obnodor.rad.ui.web.impl.control;

import com.obnodor.rad.ui.web.impl.WebComponent;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.INodeFormatter;
import jvx.rad.ui.control.ITree;

/**
 * A tree of the web UI: it shows a chain of data books (or a self-joined data book), one book per level.
 */
public class WebTree extends WebComponent implements ITree
{
	/** the data books, one per level. */
	private IDataBook[] dataBooks = new IDataBook[0];
	
	/** the node formatter. */
	private INodeFormatter nodeFormatter;
	
	//****************************************************************
	// Interface implementation
	//****************************************************************
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isDetectEndNode()
	{
		return getBoolean("detectEndNode", true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDetectEndNode(boolean pDetectEndNode)
	{
		setProperty("detectEndNode", pDetectEndNode);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setNodeFormatter(INodeFormatter pNodeFormatter)
	{
		nodeFormatter = pNodeFormatter;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDataBook[] getDataBooks()
	{
		// The copy keeps callers from replacing levels in the held array.
		return dataBooks.clone();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setDataBooks(IDataBook... pDataBooks)
	{
		IDataBook[] booksOld = dataBooks;
		
		// A null argument becomes an empty array. The clone keeps the caller's later changes to
		// its array from reaching the tree.
		dataBooks = pDataBooks == null ? new IDataBook[0] : pDataBooks.clone();
		
		setProperty("dataBooks", dataBooks.clone());
		
		// All old books are unbound before any new book is bound. A book present in both arrays is
		// therefore unbound and then bound again, because bind only skips identical old and new
		// arguments.
		for (IDataBook book : booksOld)
		{
			WebControlUtil.bind(this, book, null);
		}
		
		for (IDataBook book : dataBooks)
		{
			WebControlUtil.bind(this, null, book);
		}
		
		notifyRepaint();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IDataBook getActiveDataBook()
	{
		// the deepest level with a selected row is active
		for (int i = dataBooks.length - 1; i >= 0; i--)
		{
			// Null levels are skipped. Example: with books [A,B,C], where B has row 2 selected and
			// C has none, the result is B.
			if (dataBooks[i] != null && dataBooks[i].getSelectedRow() >= 0)
			{
				return dataBooks[i];
			}
		}
		
		// With no selection at any level, level 0 is returned even though nothing is selected; an
		// empty array gives null.
		return dataBooks.length > 0 ? dataBooks[0] : null;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		IDataBook book = getActiveDataBook();
		
		int iLevel = -1;
		
		// The loop has no break, so when the same book sits at several levels the deepest index
		// wins. An empty array leaves -1.
		for (int i = 0; i < dataBooks.length; i++)
		{
			if (dataBooks[i] == book)
			{
				iLevel = i;
			}
		}
		
		setProperty("activeLevel", Integer.valueOf(iLevel));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// the tree edits no values
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		// the tree edits no values
	}
	
	//****************************************************************
	// User-defined methods
	//****************************************************************
	
	/**
	 * Gets the node formatter.
	 * 
	 * @return the node formatter or <code>null</code>
	 */
	public INodeFormatter getNodeFormatter()
	{
		return nodeFormatter;
	}
	
}	// WebTree
