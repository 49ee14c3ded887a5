package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.DataAccessLayerRequest;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;

/**
 * The {@link ReloadCommand} reloads a data provider.
 */
public class ReloadCommand extends AbstractScreenCommand
{
	/**
	 * Creates a {@link ReloadCommand} to reload a data provider.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request
	 */
	public ReloadCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest) 
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		DataAccessLayerRequest request  = (DataAccessLayerRequest)getRequest().cast(DataAccessLayerRequest.class);		

		// Unlike FetchCommand, this reload passes false as its last argument, and no data response
		// is added here.
		DataAccessUtil.reload(getLauncher(), request.getDataProvider(), false);
	}
	
}
