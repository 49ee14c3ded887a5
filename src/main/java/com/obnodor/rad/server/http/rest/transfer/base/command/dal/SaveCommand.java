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
 * The {@link SaveCommand} saves all rows of a {@link IDataBook} or saves the selected row.
 */
public class SaveCommand extends AbstractDataCommand
{
	/**
	 * Creates an {@link SaveCommand} to save all rows or selected {@link IDataRow}.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the flag so one selected record or all records will be saved
	 */
	public SaveCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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
				// The request flag decides whether only the selected row or every changed row is
				// saved.
				if (request.isOnlySelected())
				{
					book.saveSelectedRow();
				}
				else
				{
					book.saveAllRows();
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

		// A full save reloads all rows on the client, and a save of the selected row only updates
		// its range.
		sendData(DataAccessUtil.getDataRowByName(getLauncher(), request.getDataProvider()), !request.isOnlySelected());
	}
}
