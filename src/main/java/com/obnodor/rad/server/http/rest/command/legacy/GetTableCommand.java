/*
 * Loads a table for the client and sends it back as a TableView. updateUI looks up the table by
 * the component id in the request and fails if it is missing. It then saves any pending rows,
 * reloads the data book and, for a detail table, selects the master row given by the request's
 * primary key. addResponse looks up the same table again, builds a Table bean from it and adds it
 * to the response list.
 */
package com.obnodor.rad.server.http.rest.command.legacy;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.PrimaryKey;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Table;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Value;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.GetTableRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.TableView;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.ui.control.ITable;

/**
 * The <code>GetTableCommand</code> get all values of an table.
 *  
 */	
public class GetTableCommand extends AbstractCommand
{
     
	public GetTableCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws ModelException
	{
		GetTableRequest request = getRequest().cast(GetTableRequest.class);
		
		MobileLauncher launcher = getLauncher();
		

		ITable table = Util.getComponentById(launcher, request);

		if (table == null)
		{
			throw new IllegalArgumentException("Table with component id '" + request.getComponentId() + "' was not found!");
		}
		
		
		IDataBook book = table.getDataBook();

		//fire save all on table
		try
		{
			book.saveAllRows();
		}
		catch (Exception e)
		{
			// A failed save is only reported through error(), so the command still goes on to
			// reload and answer.
			error(e);
		}

		// The reload runs after the save attempt, so the book holds the data source's current
		// rows.
		book.reload();
		
		
		PrimaryKey key = request.getMasterPrimaryKey();

		List<? extends Value> liPKValues = null;
		
		if (key != null)
		{
			liPKValues = key.getValues(); 
		}

		// A missing key and a key with no values count the same. That is only accepted for a
		// master table; a book with a master reference is rejected, because its rows depend on a
		// selected master row.
		if (liPKValues == null || liPKValues.isEmpty())
		{
			if (book.getMasterReference() != null)
			{
				throw new IllegalArgumentException("Get detail table needs primary key of master table!");
			}
		}
		else 
		{
			ReferenceDefinition refMaster = book.getMasterReference();
			
			if (refMaster == null)
			{
				// The key is ignored with only an info message, and the master table is returned
				// as it is.
				info("Tried to get table with primary key of master, but table is a master!");
			}
			else
			{
				IDataBook bookMaster = refMaster.getReferencedDataBook();
				bookMaster.restoreAllRows();
				
				// Selecting the master row by the given key values decides which rows the detail
				// book holds.
				ServerUtil.selectRow(bookMaster, key);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		super.addResponse(pResponse);
		
		GetTableRequest request = getRequest().cast(GetTableRequest.class);

		MobileLauncher launcher = getLauncher();
				
		// Unlike updateUI, there is no null check here; the table is assumed to have been found
		// before.
		ITable table = Util.getComponentById(launcher, request);
		
		Table tab = ServerUtil.createTable(launcher, table, true, false);

		TableView tview = new TableView();
		tview.setTable(tab);		

		pResponse.add(tview);
	}
	
}
