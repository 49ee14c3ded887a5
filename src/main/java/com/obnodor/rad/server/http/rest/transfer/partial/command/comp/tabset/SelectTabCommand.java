/*
 * Selects one tab of a tabset on the current screen: the request is read as a TabRequest, its
 * component id is resolved through the launcher, and the tab at the requested index becomes
 * selected.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command.comp.tabset;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.comp.TabRequest;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.container.ITabsetPanel;

/**
 * The {@link SelectTabCommand} selects a specific tab.
 * 
 */
public class SelectTabCommand	extends AbstractScreenCommand
{
	/**
	 * {@inheritDoc}
	 */
	public SelectTabCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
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

		// An unknown id stops the command with an IllegalArgumentException naming that id, before
		// any cast is tried.
		if (comp == null)
		{
			throw new IllegalArgumentException("Component with id '" + request.getComponentId() + "' was not found!");
		}
		
		// Only the ITabsetPanel interface is needed here, so any implementer of it can be selected
		// on, and the index is not range-checked before setSelectedIndex.
		int index = request.getIndex();
		
		((ITabsetPanel)comp).setSelectedIndex(index);
	}

}	// SelectTabCommand
