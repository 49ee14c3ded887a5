package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.FetchRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.List;

/**
 * The {@link FetchCommand} class loads a range of records on the access side.
 */
public class FetchCommand extends AbstractCommand
{
	/**
	 * Creates a {@link FetchCommand} to load an amount of records.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the start row and the amount of rows
	 */
	public FetchCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		FetchRequest request  = (FetchRequest)getRequest().cast(FetchRequest.class);
		
		// Reload is done here so the fetch in addResponse reads fresh data.
		if (request.isReload())
		{
    		DataAccessUtil.reload(getLauncher(), request.getDataProvider(), true);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Exception 
	{
		FetchRequest request  = (FetchRequest)getRequest().cast(FetchRequest.class);
		
		// add metadata if requested
		if (request.isIncludeMetaData())
		{
			// Null as the column list asks for the metadata of the provider as a whole, not
			// selected columns.
			pResponse.addAll(DataAccessUtil.createMetaDataResponse(getLauncher(), request.getDataProvider(), null));
		}
		
		// The row count is worked out from the request before the fetch, and the fetch uses it
		// together with the start row.
		int iRowCount = DataAccessUtil.getRowCount(getLauncher(), request);
			
		// add values of data
		pResponse.addAll(DataAccessUtil.createFetchResponse(getLauncher(), 
											    			request.getDataProvider(), 
											    			null, 
											    			null, 
											    			request.getFilter(),
											    			request.getFromRow(),
											    			iRowCount));
	}
}
