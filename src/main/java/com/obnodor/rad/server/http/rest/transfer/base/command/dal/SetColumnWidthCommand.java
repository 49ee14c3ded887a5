package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.dal.ColumnWidthRequest;
import com.obnodor.rad.server.http.rest.transfer.base.analyze.dal.DataAccessUtil;

import jvx.rad.model.ModelException;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>SetColumnWidthCommand</code> sets the column width of the {@link IDataRow}.
 * 
 * @see ColumnWidthRequest
 */
public class SetColumnWidthCommand extends AbstractDataCommand
{

	/**
	 * Creates a new instance of <code>SetColumnWidthCommand</code>.
	 * 
	 * @param pRouter the command router
	 * @param pRequest the incoming request
	 */
	public SetColumnWidthCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		// The request must be a ColumnWidthRequest, because the cast binds it to that type before
		// any data access.
		ColumnWidthRequest request = getRequest().cast(ColumnWidthRequest.class);
		
		try
		{
			// The width is applied through DataAccessUtil, which resolves the data provider by
			// name on the launcher; a ModelException is passed on to ExceptionHandler rather than
			// thrown directly.
			DataAccessUtil.setWidth(getLauncher(), request.getDataProvider(), request.getColumnName(), request.getWidth());
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}
}	// SetColumnWidthCommand
