package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.OfflineSyncCRUDRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud.ModificationResponse;

import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link InsertOfflineSyncCommand} inserts a row into the selected DataBook.
 */
public class InsertOfflineSyncCommand extends AbstractOfflineSyncCRUDCommand
{

	/**
	 * Instantiate a new InsertOfflineSyncCommand.
	 * 
	 * @param pRouter the command router as the launcher
	 * @param pRequest the request data containing all the data for creation
	 */
	public InsertOfflineSyncCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	
	/**
	 * {@inheritDoc}
	 * @throws Throwable
	 */
	@Override
	public void updateUI() throws Throwable
	{
		super.updateUI();
		
		// The request is read as the offline-sync variant; a request of another type fails here
		// before any row is touched.
		OfflineSyncCRUDRequest request = getRequest().cast(OfflineSyncCRUDRequest.class);
		ITable table = getTable();
		IDataBook book = null;
		if(table != null)
		{
			book = table.getDataBook();
		}
		else
		{
			IWorkScreen workscreen = null;
			// Every work screen is checked without breaking, so when several share the component
			// id the last match wins.
			for(IWorkScreen iWorkScreen : ((ProjX)getLauncher().getApplication()).getWorkScreens())
			{
				if(Util.getComponentId(iWorkScreen).equals(request.getComponentId()))
				{
					workscreen = iWorkScreen;
				}
			}
			if(workscreen instanceof DataSourceWorkScreen)
			{
				DataSourceWorkScreen dswosc = (DataSourceWorkScreen)workscreen;
				IDataBook[] books = dswosc.getDataSource().getDataBooks();
				for(IDataBook dataBook : books)
				{
					// The first data book whose name lacks "subStorages" is taken, so the order of
					// getDataBooks decides the target.
					if(!dataBook.getName().contains("subStorages"))
					{
						book = dataBook;
						break;
					}
				}
			}
		}
		// Rows are restored before inserting; book stays null when no table and no matching
		// DataSourceWorkScreen is found, and this call then fails with a NullPointerException.
		book.restoreAllRows();
		try
		{
			book.insert(false);
		}
		catch (ModelException me)
		{
			// A model exception is passed to the ExceptionHandler and thrown again, so no cell
			// values are applied and the client gets the error instead of a modification.
			ExceptionHandler.raise((me));
			throw me;
		}
		
		// The new cells are written into the freshly inserted row, which became the selected row
		// through insert.
		setValues(request.getNewCells(), true);
	}


	/**
	 *{@inheritDoc}
	 * @throws Throwable
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		// The response echoes the component id and the requested new cells so the client can match
		// the modification.
		OfflineSyncCRUDRequest request = getRequest().cast(OfflineSyncCRUDRequest.class);
		
		ModificationResponse mod = new ModificationResponse();
		mod.setComponentId(request.getComponentId());
		mod.setNewCells(createCells(request.getNewCells()));
		pResponse.add(mod);
	}


}
