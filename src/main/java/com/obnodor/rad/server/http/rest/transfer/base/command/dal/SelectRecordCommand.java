package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.SelectRecordRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import java.util.List;

import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link SelectRecordCommand} class selects a row in a data provider on the access side.
 */
public class SelectRecordCommand extends AbstractDataCommand
{
	/**
	 * Creates a {@link SelectRecordCommand} to select a row in a data provider.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the RowNumber to select
	 */
	public SelectRecordCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		SelectRecordRequest request  = (SelectRecordRequest)getRequest().cast(SelectRecordRequest.class);
		
		try 
		{
			MobileLauncher launcher = getLauncher();
			
			String sProvider = request.getDataProvider();
			DataAccessUtil.selectRecord(launcher, sProvider, request.getFilter(), request.getRowNumber(), true);

			// A column is selected only when the request names one; otherwise only the record
			// changes.
			if (request.hasSelectedColumn())
			{
				DataAccessUtil.selectColumn(launcher, sProvider, request.getSelectedColumnName());
			}
		}
		catch(ModelException me)
		{
			ExceptionHandler.raise(me);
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
		
		// Data goes back only when the client asks for a fetch; otherwise the selection change is
		// silent.
		if (request.isFetch())
		{
			sendData(getLauncher().getDataRowByName(request.getDataProvider()), false);
		}
	}
}
