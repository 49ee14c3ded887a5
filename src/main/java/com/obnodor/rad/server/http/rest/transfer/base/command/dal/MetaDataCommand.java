package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.MetaDataRequest;
import com.obnodor.rad.server.http.rest.bean.response.ApplicationResponse;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.List;

/**
 * The {@link MetaDataCommand} class collects the metadata for specific column names
 * and adds it to the Response.
 * There is nothing to execute on UI.
 */
public class MetaDataCommand extends AbstractCommand
{
	/**
	 * Creates an {@link MetaDataCommand} to collect the metadata.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the data provider name and the column names
	 */
	public MetaDataCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
	}

	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addResponse(List<ApplicationResponse> pResponse) throws Exception
	{
		// Metadata is limited to the requested column names.
		MetaDataRequest request  = (MetaDataRequest)getRequest().cast(MetaDataRequest.class);
		
		// get the metadata of the requested columns
		pResponse.addAll(DataAccessUtil.createMetaDataResponse(getLauncher(), request.getDataProvider(), request.getColumnNames()));
	}
	
}
