/*
 * Cleans up after a work screen by deleting, for each row of a data book that names a table, the
 * matching entry in the wizard's tables data book, then re-initialising the wizard's info page.
 * The three steps sit in separate try blocks so a failure in one is shown and the next still runs.
 */
package com.obnodor.visionx.wizards;

import com.obnodor.util.type.StringUtil;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.LikeIgnoreCase;
import jvx.rad.util.ExceptionHandler;

/**
 * Cleans the table data.
 */
class WorkScreenTableCleaner implements Runnable
{
	/** The original databook */
	final IDataBook dataBook;
	
	/** The wizard instance. */
	final NewWorkScreenWizard wizard; 

	/**
	 * Instantiates a new work screen table cleaner.
	 *
	 * @param wizard the wizard instance
	 * @param dataBook the original databook
	 */
	WorkScreenTableCleaner(NewWorkScreenWizard wizard, IDataBook dataBook) 
	{
		this.wizard = wizard;
		this.dataBook = dataBook;
	}

	/**	
	 * Cleans the table data
	 */
	public void run()
	{
		try
		{
			try
			{
				// The filter is cleared first so the loop below sees all rows.
				dataBook.setFilter(null);
			}
			catch (Exception e)
			{
				ExceptionHandler.show(e);
			}
			
			try
			{
				IDataBook dataBookTables = wizard.getDataBook("tables");
				
				for (int i = dataBook.getRowCount() - 1; i >= 0 ; i --)
				{
					IDataRow row = dataBook.getDataRow(i);
					
					String sTableName = row.getValueAsString("TABLENAME");

					if (!StringUtil.isEmpty(sTableName))
					{
						// The schema must match exactly while the name is compared ignoring case,
						// so a TABLENAME of orders finds ORDERS; searchNext gives a negative index
						// when nothing matches.
						int nIndex = dataBookTables.searchNext(new Equals("SCHEMA", row.getValue("TABLESCHEMA")).and(new LikeIgnoreCase("NAME", sTableName)));
						
						if (nIndex >= 0)
						{
							dataBookTables.setSelectedRow(nIndex);
							dataBookTables.delete();
							// Each deletion is saved immediately.
							dataBookTables.saveSelectedRow();
						}
					}
				}
			}
			catch (Exception e)
			{
				ExceptionHandler.show(e);
			}
			
			try
			{
				wizard.infoPage.initCreateWorkscreen();
			}
			catch (Exception e)
			{
				ExceptionHandler.show(e);
			}
		}
		finally
		{
			// In finally, so translation is switched back on even if an error escapes the inner
			// catches.
			wizard.getWizardManager().getDesigner().setTranslationEnabled(true);
		}
	}
}
