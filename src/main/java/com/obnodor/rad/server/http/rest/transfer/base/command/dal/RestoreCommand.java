package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.RecordOperationRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link RestoreCommand} restores {@link IDataRow} after a modification. It can either restore only the
 * selected row or all rows modified.
 */
public class RestoreCommand extends AbstractDataCommand
{
	/**
	 * Creates a {@link RestoreCommand} to restore changed rows.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the flag so one selected record or all records will be restored
	 */
	public RestoreCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		RecordOperationRequest request  = (RecordOperationRequest)getRequest().cast(RecordOperationRequest.class);		
		
		IDataRow row = DataAccessUtil.getDataRowByName(getLauncher(), request.getDataProvider());
				
		if (row instanceof IDataBook)
		{
			IDataBook book = (IDataBook)row;
			
			try 
			{
				// Restoring only the selected row or all modified rows is chosen by the request
				// flag.
				if (request.isOnlySelected())
				{
					book.restoreSelectedRow();
				}
				else
				{
					book.restoreAllRows();
				}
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

		RecordOperationRequest request  = (RecordOperationRequest)getRequest().cast(RecordOperationRequest.class);
		
		// Restoring all rows reloads the whole model, while restoring one row updates only the
		// range around the selected row.
		sendData(getLauncher().getDataRowByName(request.getDataProvider()), !request.isOnlySelected());
	}
}
