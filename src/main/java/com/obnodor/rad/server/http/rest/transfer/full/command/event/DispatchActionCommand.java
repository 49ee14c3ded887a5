/*
 * Dispatches the action of a component for the full transfer mode by casting the request to
 * ComponentRequest and handing the component id to AbstractActionCommand.callAction, so lookup and
 * invocation are shared with the partial transfer commands.
 */
package com.obnodor.rad.server.http.rest.transfer.full.command.event;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractActionCommand;

/**
 * The <code>DispatchActionCommand</code> performs the action of a component (e.g. presses a
 * button). The client renders the whole UI (full transfer), so the command only dispatches the
 * action and the changes of the UI are sent afterwards.
 */
public class DispatchActionCommand extends AbstractCommand
{
	/**
	 * Creates a new instance of <code>DispatchActionCommand</code>.
	 * 
	 * @param pRouter the responsible router
	 * @param pRequest the request
	 */
	public DispatchActionCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() throws Throwable
	{
		ComponentRequest request = getRequest().cast(ComponentRequest.class);
		
		// Finding the component and any error for an unknown id are left entirely to callAction.
		AbstractActionCommand.callAction(getLauncher(), request.getComponentId());
	}
	
}	// DispatchActionCommand
