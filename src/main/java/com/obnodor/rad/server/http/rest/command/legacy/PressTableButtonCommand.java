package com.obnodor.rad.server.http.rest.command.legacy;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.TableActionRequest;
import com.obnodor.util.type.StringUtil;

import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.ITable;
import jvx.rad.util.ExceptionHandler;

/**
 * The <code>PressTableButtonCommand</code> selects a row of a table, presses a button on the UI and
 * returns all changed components.
 *  
 */	
public class PressTableButtonCommand extends PressButtonCommand
{

	/**
	 * Creates a new instance of <code>PressTableButtonCommand</code>.
	 *  
	 * @param pRouter the current Router
	 * @param pRequest the request, which represent the current command
	 */
	public PressTableButtonCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI()
	{
		TableActionRequest request = getRequest().cast(TableActionRequest.class);
		
		// getTable throws for an empty id, and a row is selected before the button is pressed so
		// the action works on that row.
		IDataBook book = getTable(request).getDataBook();
		
		try
		{
			ServerUtil.selectRow(book, request.getPrimaryKey());
		}
		catch (ModelException me)
		{
			// A selection failure is passed to the exception handler, and the button is still
			// pressed afterwards.
			ExceptionHandler.raise(me);
		}		
		
		super.updateUI();
	}

	/**
	 * Get selected table.
	 * 
	 * @param pRequest the current request
	 * @return selected table 
	 */
	protected ITable getTable(TableActionRequest pRequest)
	{
		MobileLauncher launcher = getLauncher();
		String sCompId = pRequest.getTableComponentId();
		
		if (StringUtil.isEmpty(sCompId))
		{
			throw new RuntimeException("Undefined component id for table!");
		}
		else
		{
			// The cast assumes the id names a table; an unknown id yields null and fails on
			// getDataBook.
			return (ITable)launcher.getComponentById(sCompId);
		}
	}
 
}
