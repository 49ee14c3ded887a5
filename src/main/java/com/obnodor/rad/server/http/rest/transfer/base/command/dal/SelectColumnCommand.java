package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.SelectRecordRequest;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The {@link SelectColumnCommand} class selects a column of a row in a data provider on the access side.
 */
public class SelectColumnCommand extends SelectRecordCommand
{
	/**
	 * Creates a {@link SelectColumnCommand} to select a column in a row of a data provider.
	 *  
	 * @param pRouter the command router
	 * @param pRequest the request with the RowNumber and column name to select
	 */
	public SelectColumnCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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
			// False is passed here, while SelectRecordCommand passes true for the same call, so
			// the two commands select records differently.
			DataAccessUtil.selectRecord(launcher, sProvider, request.getFilter(), request.getRowNumber(), false);
			// The column is selected after the record, so it applies to the row just selected.
			DataAccessUtil.selectColumn(launcher, sProvider, request.getSelectedColumnName());
		}
		catch(ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}
}
