package com.obnodor.rad.server.http.rest.command.legacy.crud;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.table.Cell;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.crud.OfflineSyncCRUDRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.bean.response.api.legacy.crud.ModificationResponse;

import java.util.List;

import jvx.rad.model.IDataBook;

/**
 * The {@link UpdateOfflineSyncCommand} updates a row of the selected DataBook.
 */
public class UpdateOfflineSyncCommand extends AbstractOfflineSyncCRUDCommand
{
	
	/** the old entered values **/
	private List<Cell> liOldCells = null;
	
	/**
	 * Instantiate a new UpdateOfflineSyncCommand.
	 * 
	 * @param pRouter the command router as the launcher
	 * @param pRequest the request data containing all the data for creation
	 */
	public UpdateOfflineSyncCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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
		
		// The table's book, or for a work screen its data book, as the base class selects it.
		IDataBook book = getDataBook();
		
		OfflineSyncCRUDRequest request = getRequest().cast(OfflineSyncCRUDRequest.class);
		
		// All rows are restored before selecting, so the row described by the client's old cells
		// can be found again.
		book.restoreAllRows();
		ServerUtil.selectRow(book, request.getOldCells());
		
		// Captured after the row is selected and before new values are set, so it reflects the
		// selected row's prior state.
		liOldCells = createCells(book, request.getNewCells());
		
		setValues(request.getNewCells(), true);
	}
	
	/**
	 *{@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Throwable
	{
		OfflineSyncCRUDRequest request = getRequest().cast(OfflineSyncCRUDRequest.class);
		
		ModificationResponse mod = new ModificationResponse();
		mod.setComponentId(request.getComponentId());
		mod.setOldCells(liOldCells);
		mod.setNewCells(createCells(request.getNewCells()));
		pResponse.add(mod);
	}


	/**
	 * {@inheritDoc}
	 * @throws Throwable
	 */
	@Override
	public void destroy() throws Throwable
	{
		liOldCells = null;
	}
	
}
