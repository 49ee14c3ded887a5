/*
 * Extends the data source rows of an application with connection-check results. After the
 * inherited rows are loaded, each row's URL, USERNAME and PASSWORD are tried against the database.
 * The row is then marked VALID "Y", or "X" with a MESSAGE. Every row also gets NEW "N" and PATH
 * set to the parent handler's target file. ADMIN_URL, ADMIN_USERNAME, ADMIN_PASSWORD and NEW are
 * made writable so they can be edited afterwards.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.util.SharedUtil;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;

/**
 * The <code>ConnectionValidationStorage</code> is used to hold the connection
 * information of a <i>VisionX</i> application and check it with the real database.<br>
 * For every database it will contain now the following columns:
 * <ul>
 * <li><b>VALID:</b> Indicator if the database can be connected (with 'X', means not connectable)</li>
 * <li><b>MESSAGE:</b> The message why database connection failed</li>
 * <li><b>NEW:</b> Indicator if database is new ('Y' or 'N')</li>
 * <li><b>ADMIN_URL:</b> JDBC URL for an administration user</li>
 * <li><b>ADMIN_USERNAME:</b> Administration username</li>
 * <li><b>ADMIN_PASSWORD:</b> Administration password of the given user</li>
 * <li><b>PATH:</b> Hidden absolute path of the target file</li>
 * </ul>
 * All column information of the original are hold, so URL, username and password exist too<br>
 * <br>
 * For more information, see the given super classes. 
 */
class ConnectionValidationStorage extends DataSourceStorage
{

	//****************************************************************
	// Instance members
	//****************************************************************

    /**
     * Reference of the parent class with constants used by this storage.
     */
    final DeploymentArchiveHandler parent;
    
    //****************************************************************
	// Initialization
	//****************************************************************
    
    /**
	 * Initialize the <code>ConnectionValidationStorage</code> type.
	 * <p>
	 * 
	 * @param pDeploymentArchiveHandler Parent deployment archive handler with needed constants.
	 */
    ConnectionValidationStorage(DeploymentArchiveHandler pDeploymentArchiveHandler)
	{
	    super();

	    // parent.targetFile is read only in loadData, so it must be set before the data is loaded,
	    // not at construction time.
	    parent = pDeploymentArchiveHandler;
	}
    

	//****************************************************************
    // Overwritable methods
    //****************************************************************

	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rrdDef;
		
		// Starts from the inherited definition, so URL, USERNAME and PASSWORD remain, and the new
		// columns are appended after them.
		rrdDef = super.getRowDefinition();

		rrdDef.addColumnDefinition(new ColumnDefinition("VALID"));
		rrdDef.addColumnDefinition(new ColumnDefinition("MESSAGE"));
		rrdDef.addColumnDefinition(new ColumnDefinition("NEW"));
		rrdDef.addColumnDefinition(new ColumnDefinition("ADMIN_URL"));
		rrdDef.addColumnDefinition(new ColumnDefinition("ADMIN_USERNAME"));
		rrdDef.addColumnDefinition(new ColumnDefinition("ADMIN_PASSWORD"));
		rrdDef.addColumnDefinition(new ColumnDefinition("PATH"));

		// Only these four columns are explicitly made writable; VALID, MESSAGE and PATH are filled
		// in by loadData.
		rrdDef.getColumnDefinition("NEW").setWritable(true);
		rrdDef.getColumnDefinition("ADMIN_URL").setWritable(true);
		rrdDef.getColumnDefinition("ADMIN_USERNAME").setWritable(true);
		rrdDef.getColumnDefinition("ADMIN_PASSWORD").setWritable(true);

		// VALID holds "Y" for a working connection and "X" for a failed one; NEW is limited to "Y"
		// or "N".
		rrdDef.getColumnDefinition("VALID").setAllowedValues(new String[] {"Y", "X"});
		rrdDef.getColumnDefinition("NEW").setAllowedValues(new String[] {"Y", "N"});
		
		// PATH is left out of the default column view, so it stays hidden while its value is still
		// stored.
		rrdDef.getColumnView(null).addColumnNames(new String[] { "VALID", "MESSAGE", "NEW", "ADMIN_URL", "ADMIN_USERNAME", "ADMIN_PASSWORD" });
		
		return rrdDef;
	}
	
	@Override
	protected void loadData(AppManager pAppManager, MemDataBook pMemDataBook) throws ModelException
	{
		// The inherited rows must be loaded first, because the loop below tests and updates each
		// of them in place.
		super.loadData(pAppManager, pMemDataBook);
		
		int iRowCount = pMemDataBook.getRowCount();
		
		for (int i = 0; i < iRowCount; i++)
		{
			// Selecting row i makes the following getValueAsString and setValues calls read and
			// write that row.
			pMemDataBook.setSelectedRow(i);
			
			try 
			{
				// A successful testConnect with the row's own credentials is the only way a row
				// becomes VALID "Y".
				Database.testConnect(
						pMemDataBook.getValueAsString("URL"), 
						pMemDataBook.getValueAsString("USERNAME"), 
						pMemDataBook.getValueAsString("PASSWORD"));
				pMemDataBook.setValues(
						new String[] {"VALID", "NEW", "PATH"}, 
						new String[] {"Y",     "N",   parent.targetFile.getAbsolutePath()});
			} 
			catch (Throwable th) 
			{
				// Catching Throwable means any failure, including errors, only marks this row as
				// "X" and the loop goes on to the next row. NEW is "N" in both branches.
				pMemDataBook.setValues(
						new String[] {"VALID",      "MESSAGE",                         "NEW", "PATH"}, 
						new String[] {"X",   SharedUtil.getLastNotEmptyMessage(th), "N",   parent.targetFile.getAbsolutePath()});
			}
		}
	}

}	// ConnectionValidationStorage
