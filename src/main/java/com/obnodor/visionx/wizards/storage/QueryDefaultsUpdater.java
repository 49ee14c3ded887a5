package com.obnodor.visionx.wizards.storage;

import jvx.rad.model.ModelException;

/**
 * Updates the default query columns and from clause of an <code>EditStoragePage</code>.
 * Model exceptions are ignored.
 * 
 */
class QueryDefaultsUpdater implements Runnable
{

	/** Reference to the containing EditStoragePage. */
	final EditStoragePage page;

	/** The default query columns. */
	final String defaultQueryColumns, defaultFromClause;

	/** The query columns; if null, they are reset to the default query columns. */
	final String [] queryColumns;

	/** The from clause; if null, it is reset to the default from clause. */
	final String fromClause;

	/**
	 * Prepares an update of defaults.
	 * 
	 * @param pPage the page containing all editors
	 * @param pDefaultQueryColumns default query columns
	 * @param pDefaultFromClause default from clause
	 * @param pQueryColumns the query columns value (may be {@code null})
	 * @param pFromClause the from clause value (may be {@code null})
	 */
	QueryDefaultsUpdater(EditStoragePage pPage, String pDefaultQueryColumns, String pDefaultFromClause, String[] pQueryColumns, 
			String pFromClause)
	{
		page = pPage;
		defaultQueryColumns = pDefaultQueryColumns;
		defaultFromClause = pDefaultFromClause;
		queryColumns = pQueryColumns;
		fromClause = pFromClause;
	}

	/**
	 * Sets the defaults and resets the values that were not given.
	 */
	@Override
	public void run()
	{
		try
		{
			// Checks on the page are switched off while the defaults are written, so the value
			// changes below don't trigger them.
			page.suppressChecks = true;
			page.storagesBook.setValue("DEFAULTQUERYCOLUMNS", defaultQueryColumns);
			page.storagesBook.setValue("DEFAULTFROMCLAUSE", defaultFromClause);
			if (queryColumns == null)
			{
				// If the current value is already null, a pending edit is cancelled first so the
				// editor does not write its text back over the default.
				if (page.storagesBook.getValue("QUERYCOLUMNS") == null)
				{
					page.queryColumnsEditor.cancelEditing();
				}
				page.storagesBook.setValue("QUERYCOLUMNS", defaultQueryColumns);
				page.queryColumnsEditor.notifyRepaint();
			}
			// A given from clause is kept; only a missing one is reset to the default.
			if (fromClause == null)
			{
				if (page.storagesBook.getValue("FROMCLAUSE") == null)
				{
					page.fromClauseEditor.cancelEditing();
				}
				page.storagesBook.setValue("FROMCLAUSE", defaultFromClause);
				page.fromClauseEditor.notifyRepaint();
			}
			// On a ModelException this line is skipped and checks stay suppressed.
			page.suppressChecks = false;
		}
		catch (ModelException ex)
		{
			// ignore
		}
	}
}
