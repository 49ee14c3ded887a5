/*
 * Deletes one record of a named data book and then has the whole provider sent back to the client.
 * updateUI reads the request as a select-record request, selects the requested row by filter and
 * row number, and deletes it. addResponse runs afterwards and calls sendData with a full reload.
 * Providers that are not data books are skipped in updateUI, and model errors go to
 * ExceptionHandler.raise.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.SelectRecordRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link DeleteRecordCommand} class selects the requested row and deletes it.
 */
public class DeleteRecordCommand extends AbstractDataCommand
{
	/**
	 * Creates a {@link DeleteRecordCommand} to delete the selected row.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the RowNumber to select and delete
	 */
	public DeleteRecordCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		SelectRecordRequest request  = (SelectRecordRequest)getRequest().cast(SelectRecordRequest.class);
		
		MobileLauncher launcher = getLauncher();
		
		String sProvider = request.getDataProvider();
		IDataRow row = DataAccessUtil.getDataRowByName(launcher, sProvider);
		
		if (row instanceof IDataBook)
		{
			try 
			{
				// Selecting first is required because book.delete() acts on the row that is
				// currently selected in the book.
				DataAccessUtil.selectRecord(launcher, sProvider, request.getFilter(), request.getRowNumber(), false);

				IDataBook book = (IDataBook)row;

				book.delete();
			}
			catch(ModelException me)
			{
				ExceptionHandler.raise(me);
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
		
		SelectRecordRequest request  = (SelectRecordRequest)getRequest().cast(SelectRecordRequest.class);
		
		// Passing true makes sendData set the reload marker to -1 instead of widening the range by
		// the selected row index. Data is flagged for sending only when the response does not
		// report a deleted row set.
		sendData(DataAccessUtil.getDataRowByName(getLauncher(), request.getDataProvider()), true);
	}
}
