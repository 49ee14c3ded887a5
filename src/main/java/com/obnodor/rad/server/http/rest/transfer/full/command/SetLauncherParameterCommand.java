/*
 * Copies a map of parameters from the request onto the launcher of the current session, making one
 * setParameter call for each entry.
 */
package com.obnodor.rad.server.http.rest.transfer.full.command;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ParameterRequest;
import com.obnodor.rad.server.http.rest.transfer.base.command.AbstractCommand;

import java.util.Map;

import jvx.rad.application.ILauncher;

/**
 * This class sets launcher parameter.
 * 
 */
public class SetLauncherParameterCommand extends AbstractCommand
{
	/**
	 * Creates a new instance of <b>SetLauncherParameterCommand</b>.
	 * 
	 * @param pRouter the handling message routerer
	 * @param pRequest the REST request object
	 */
	public SetLauncherParameterCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	@Override
	public void updateUI()
	{
		ParameterRequest request = getRequest().cast(ParameterRequest.class);
		
		Map<String, Object> mpParams = request.getParameter();
		
		// A request without a parameter map sets nothing.
		if (mpParams != null)
		{
			// The launcher's event source is cast to ILauncher, because setParameter is called on
			// that interface.
			ILauncher launcher = (ILauncher)getLauncher().getEventSource();
			
			Object oValue;
			
			for (Map.Entry<String, Object> entry : mpParams.entrySet())
			{
				oValue = entry.getValue();
				
				// Values are passed in their toString form and null stays null; for example, an
				// entry a=5 calls setParameter("a", "5").
				launcher.setParameter(entry.getKey(), oValue != null ? oValue.toString() : null);
			}
		}
	}
	
}
