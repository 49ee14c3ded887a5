package com.obnodor.rad.server.http.rest.command.legacy;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.Action;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.ActionRequest;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;
import com.obnodor.rad.ui.web.impl.component.AbstractWebActionComponent;

import jvx.rad.ui.IComponent;

/**
 * The <code>AbstractActionCommand</code> is a base implementation for all commands, which calling actions.
 *  
 */
public abstract class AbstractActionCommand extends AbstractScreenCommand
{
     
	/**
	 * Creates a new instance of <code>AbstractActionCommand</code>.
	 *   
	 * @param pRouter the current Router
	 * @param pRequest the request, which represent the current command
	 */
	public AbstractActionCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI()
	{
		MobileLauncher launcher = getLauncher();
		ActionRequest request = getRequest().cast(ActionRequest.class);
		
		// The request must be an ActionRequest; the action it carries names the component to
		// click.
		callAction(launcher, request.getAction());
	}
	
	/**
	 * Calls action, which given by id.
	 * 
	 * @param pLauncher the current launcher
	 * @param pAction the action as data object
	 */
	protected static void callAction(MobileLauncher pLauncher, Action pAction)
	{
		// A null component or one that is not an AbstractWebActionComponent is silently ignored,
		// so an unknown action id produces no error and no click.
		IComponent comp = ServerUtil.getComponentById(pLauncher, pAction, true);
		
		if (comp != null)
		{
			if (comp instanceof AbstractWebActionComponent)
			{
				AbstractWebActionComponent button = (AbstractWebActionComponent)comp;
				
				// The click runs the component's action listeners on the server side, as if the
				// user had pressed it.
				button.click();
			}
		}
	}  
	
}
