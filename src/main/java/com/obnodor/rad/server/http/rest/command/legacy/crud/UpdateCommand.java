/*
 * Writes a client's new cell values into a row of a data book and reports both the prior and the
 * new values back. updateUI picks the book from the bound table or, failing that, from the work
 * screen whose component id matches the request, then stores the row's current values in
 * liOldCells before setValues applies the request. addResponse must follow updateUI so that
 * liOldCells is filled, and destroy drops the stored cells once the command is done.
 */
package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.screens.DataSourceWorkScreen;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.CRUDRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud.ModificationResponse;

import java.util.List;

import jvx.rad.application.IWorkScreen;
import jvx.rad.model.IDataBook;
import jvx.rad.ui.control.ITable;

/**
 * The {@link UpdateCommand} updates a row of the selected DataBook.
 */
public class UpdateCommand extends AbstractCRUDCommand
{

	/** the old entered values **/
	private List<Cell> liOldCells = null;
	
	
	/**
	 * Instantiate a new UpdateCommand.
	 * 
	 * @param pRouter the command router as the launcher
	 * @param pRequest the request data containing all the data for creation
	 */
	public UpdateCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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
		CRUDRequest request = getRequest().cast(CRUDRequest.class);
		ITable table = getTable();
		// Stays null unless the table branch or the work-screen branch below assigns a book.
		IDataBook book = null;
		if(table != null)
		{
			book = table.getDataBook();
		}
		else
		{
			IWorkScreen workscreen = null;
			// The loop has no break, so if several work screens match the component id, the last
			// one wins.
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
				// Takes the first book in the data source whose name does not contain
				// "subStorages". For example, with books named "subStoragesA" and "orders",
				// "orders" is used.
				for(IDataBook dataBook : books)
				{
					if(!dataBook.getName().contains("subStorages"))
					{
						book = dataBook;
						break;
					}
				}
			}
		}
		
		
		
		// The old cells are built from the book before setValues runs, so they hold the row as it
		// was before this update.
		liOldCells = createCells(book, request.getNewCells());
		
		setValues(request.getNewCells(), false);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		CRUDRequest request = getRequest().cast(CRUDRequest.class);
		
		ModificationResponse mod = new ModificationResponse();
		mod.setComponentId(request.getComponentId());
		// Holds null if updateUI has not run on this command.
		mod.setOldCells(liOldCells);
		mod.setNewCells(createCells(request.getNewCells()));
		pResponse.add(mod);
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void destroy() throws Throwable
	{
		liOldCells = null;
	}
	
}
