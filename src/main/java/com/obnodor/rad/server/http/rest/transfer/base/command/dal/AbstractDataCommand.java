package com.obnodor.rad.server.http.rest.transfer.base.command.dal;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.response.api.dal.DataProviderChangedResponse;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;

/**
 * The {@link AbstractDataCommand} holds helper methods which are common to classes that access data providers.
 */
public abstract class AbstractDataCommand extends AbstractScreenCommand
{
	/**
	 * Creates an {@link AbstractDataCommand}.
	 * 
	 * @param pRouter the command router
	 * @param pRequest the request
	 */
	public AbstractDataCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * Tells the client to fetch the data of the given {@link IDataRow}.
	 * 
	 * @param pRow The {@link IDataRow} whose data should be fetched.
	 * @param pReloadAll <code>true</code> reload all rows of the model, <code>false</code> update the reload range with the selected row
	 * @throws ModelException If for some reason the server side store could not be accessed.
	 */
	protected void sendData(IDataRow pRow, boolean pReloadAll) throws ModelException
	{
		// Stays -1 when the row is not an IDataBook, and is only read in that case, so the default
		// never reaches updateReload.
		int iSelectedRow = -1;
		
		if (pRow instanceof IDataBook)
		{
			iSelectedRow = ((IDataBook)pRow).getSelectedRow();
		}
		
		// All work on the shared response map is done under its lock, so the lookup and the reload
		// and send flags change together and another command cannot interleave.
		synchronized (getLauncher().getDataRowResponses())
		{
			DataProviderChangedResponse dpcr = getLauncher().getDataRowResponse(pRow);
			
			if (pReloadAll)
			{
				// -1 marks the whole model for reload instead of a range.
				dpcr.setReload(-1);
			}
			else if (pRow instanceof IDataBook)
			{
				dpcr.updateReload(iSelectedRow);
			}
			
			// Data is sent only while the row set is not marked as deleted.
			dpcr.setSendData(!dpcr.isDeletedRowSet());
		}
		
	}

}
