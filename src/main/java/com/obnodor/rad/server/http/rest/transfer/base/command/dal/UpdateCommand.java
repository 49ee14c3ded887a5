/*
 * Stores the current row of a named data provider. updateUI first selects the record given by the
 * request's filter and row number, then looks up the row by provider name and calls update on it
 * when it is a data book. Model errors from either step go to ExceptionHandler.raise. addResponse
 * then adds the parent's responses and sends the provider's row data.
 */
package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.RecordRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>UpdateCommand</code> triggers the current selected {@link IDataRow} to update.
 * 
 * @see RecordRequest
 */
public class UpdateCommand extends AbstractDataCommand
{

	/**
	 * Creates a new instance of <code>UpdateCommand</code>.
	 * 
	 * @param pRouter the command router
	 * @param pRequest the incoming request
	 */
	public UpdateCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		RecordRequest request = getRequest().cast(RecordRequest.class);
		
		MobileLauncher launcher = getLauncher();
		
		String sProvider = request.getDataProvider();
		
		//select the record
		try
		{
			DataAccessUtil.selectRecord(launcher,
						    sProvider,
						    request.getFilter(), 
						    request.getRowNumber(),
						    false);
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
		
		IDataRow row = launcher.getDataRowByName(sProvider);
		
		// Only a data book has update; any other data row is left unchanged and raises no error.
		if (row instanceof IDataBook)
		{
			try
			{
				((IDataBook)row).update();
			}
			catch (ModelException me)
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
		
		RecordRequest request = getRequest().cast(RecordRequest.class);
		
		// Runs after super.addResponse, so the row data is sent after the parent's responses.
		sendData(DataAccessUtil.getDataRowByName(getLauncher(), request.getDataProvider()), false);
	}

}	// UpdateCommand
