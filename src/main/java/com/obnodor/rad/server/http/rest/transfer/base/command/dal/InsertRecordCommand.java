package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.DataAccessLayerRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import java.util.List;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link InsertRecordCommand} class inserts a new row into a {@link IDataBook}.
 */
public class InsertRecordCommand extends AbstractDataCommand
{
	/**
	 * Creates an {@link InsertRecordCommand} to insert a new row into a {@link IDataBook}.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the name of the data provider
	 */
	public InsertRecordCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		DataAccessLayerRequest request = (DataAccessLayerRequest)getRequest().cast(DataAccessLayerRequest.class);
		
		IDataRow row = DataAccessUtil.getDataRowByName(getLauncher(), request.getDataProvider());
		
		if (row instanceof IDataBook)
		{
			IDataBook book = (IDataBook)row;
			
			try 
			{
				// The new row is added with false as the insert argument.
				book.insert(false);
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

		DataAccessLayerRequest request  = (DataAccessLayerRequest)getRequest().cast(DataAccessLayerRequest.class);

		// Only the reload range around the new selected row is updated, not the whole model.
		sendData(DataAccessUtil.getDataRowByName(getLauncher(), request.getDataProvider()), false);
	}
}
