/*
 * Closes one tab of a tabset on the current screen: the request is read as a TabRequest, its
 * component id is resolved through the launcher, and the tab at the requested index is closed.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command.comp.tabset;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.comp.TabRequest;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;
import com.obnodor.rad.ui.web.impl.container.WebTabsetPanel;

import jvx.rad.ui.IComponent;

/**
 * The {@link CloseTabCommand} closes a specific tab.
 * 
 */
public class CloseTabCommand extends AbstractScreenCommand
{
	/**
	 * {@inheritDoc}
	 */
	public CloseTabCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI()
	{
		TabRequest request = (TabRequest)getRequest().cast(TabRequest.class);
		MobileLauncher launcher = getLauncher();
		
		IComponent comp = Util.getComponentById(launcher, request.getComponentId(), true);

		// A missing component is always an error here, unlike event commands whose
		// isComponentRequired may let it pass.
		if (comp == null)
		{
			throw new IllegalArgumentException("Component with id '" + request.getComponentId() + "' was not found!");
		}
		
		// The index goes on unchecked, so range handling is left to closeTabAt, and the component
		// must be a WebTabsetPanel or the cast fails.
		int index = request.getIndex();
		
		((WebTabsetPanel)comp).closeTabAt(index);
	}
}	// CloseTabCommand
