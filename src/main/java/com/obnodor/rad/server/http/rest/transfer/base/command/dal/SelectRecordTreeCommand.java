package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.SelectRecordTreeRequest;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link SelectRecordTreeCommand} class selects a record in a tree data provider.
 */
public class SelectRecordTreeCommand extends AbstractDataCommand
{
	// Methods --------------------------------------------------------------------------------------------------------

	/**
	 * Creates an {@link SelectRecordTreeCommand} to select a record in a tree data provider.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the name of the data provider
	 */
	public SelectRecordTreeCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	public void updateUI() throws Throwable
	{
		SelectRecordTreeRequest request  = (SelectRecordTreeRequest)getRequest().cast(SelectRecordTreeRequest.class);

		try 
		{
			// The filter from the request identifies the tree node to select.
			DataAccessUtil.selectTree(getLauncher(), request.getDataProvider(), request.getFilter());
		}
		catch(ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

}
