package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.SortRequest;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>SortCommand</code> sorts the {@link IDataBook}.
 * 
 * @see SortRequest
 */
public class SortCommand extends AbstractDataCommand
{
	
	/**
	 * Creates a new instance of <code>SortCommand</code>.
	 * 
	 * @param pRouter the command router
	 * @param pRequest the incoming request
	 */
	public SortCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		SortRequest request = getRequest().cast(SortRequest.class);
		
		try
		{
			String sColumn = request.getColumnName();
			// Without a column name only the sort is applied and the selected column stays as it
			// was.
			if (sColumn != null)
			{
				DataAccessUtil.selectColumn(getLauncher(),
									 		request.getDataProvider(),
									 		sColumn);
			}
			
			// The sort runs after the column selection so both reach the same data provider in one
			// request.
			DataAccessUtil.sort(getLauncher(),
							 	request.getDataProvider(),
							 	request.getSortDefinition());
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}
	
}	// SortCommand
