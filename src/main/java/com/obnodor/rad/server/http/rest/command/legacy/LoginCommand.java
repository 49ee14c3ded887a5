/*
 * Logs in through the login screen on the server side. The current session is logged out
 * immediately. The request's user name and password are then written into the matching text
 * fields, and the AutoLogin check box is set from the request. Finally, the login action is
 * clicked through AbstractActionCommand.callAction.
 */
package com.obnodor.rad.server.http.rest.command.legacy;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.analyze.legacy.ServerUtil;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.LoginData;
import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.Text;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.legacy.LoginRequest;
import com.obnodor.rad.ui.web.impl.WebContainer;

import jvx.rad.genui.container.UIPanel;
import jvx.rad.ui.IComponent;
import jvx.rad.ui.component.ICheckBox;
import jvx.rad.ui.component.ITextField;

/**
 * The <code>LoginCommand</code> do the login at the server.
 *  
 */	
public class LoginCommand extends com.obnodor.rad.server.http.rest.transfer.partial.command.LoginCommand
{
     
	public LoginCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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

		((ProjX)launcher.getApplication()).logoutImmediate();

		LoginRequest request = getRequest().cast(LoginRequest.class);
		
		LoginData data = request.getLoginData();
		// Both values are passed as Text beans to the varargs method, which locates each field by
		// its id.
		updateUI(launcher, data.getUserName(), data.getPassword());
		
		ICheckBox cbx = null;
		
		// The login panel's resource is a WebContainer, which lets the launcher find the check box
		// by its name.
		WebContainer panel = (WebContainer)((UIPanel)((ProjX)launcher.getApplication()).getLogin()).getResource();
		
		cbx = (ICheckBox)launcher.getComponentByName(panel, "AutoLogin");
		
		// The check box is set both ways, so a state left from an earlier login does not carry
		// over.
		if (request.isCreateAuthenticationKey())
		{
			cbx.setSelected(true);
		}
		else
		{
			cbx.setSelected(false);			
		}
		
		// The click comes last, so the action runs with the fields and the check box already set.
		AbstractActionCommand.callAction(launcher, data.getAction());
	}
	
	/**
	 * Change components on UI on the server site.
	 *  
	 * @param pLauncher the current launcher
	 * @param pComponents the components as data object
	 */
	@SuppressWarnings("unchecked")
	protected void updateUI(MobileLauncher pLauncher, Text... pComponents)
	{
		for (Text comp : pComponents)
		{
			// A component that is not found, or is not a text field, fails the instanceof check
			// and is skipped.
			IComponent compUI = ServerUtil.getComponentById(pLauncher, comp, true);
			
			if (compUI instanceof ITextField)
			{
				((ITextField)compUI).setText(comp.getText());
			}
		}
	}
	
}
