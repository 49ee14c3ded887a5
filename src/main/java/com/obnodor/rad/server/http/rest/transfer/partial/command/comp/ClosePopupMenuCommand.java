/*
 * Hides the popup menu named by the request's component id. The component is looked up through the
 * launcher. A popup menu is used directly, while a menu item is followed up its parent chain to
 * the nearest enclosing popup menu. Any other component is rejected with IllegalArgumentException.
 */
package com.obnodor.rad.server.http.rest.transfer.partial.command.comp;

import com.obnodor.rad.server.http.rest.AbstractCommandRouter;
import com.obnodor.rad.server.http.rest.MobileLauncher;
import com.obnodor.rad.server.http.rest.Util;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;
import com.obnodor.rad.server.http.rest.transfer.partial.command.AbstractScreenCommand;

import jvx.rad.ui.IComponent;
import jvx.rad.ui.menu.IMenuItem;
import jvx.rad.ui.menu.IPopupMenu;

/**
 * The {@link ClosePopupMenuCommand} hides a popup menu, identified by the menu itself or one of its items.
 * 
 * @see AbstractScreenCommand 
 */
public class ClosePopupMenuCommand extends AbstractScreenCommand
{

	/**
	 * Creates a new {@link ClosePopupMenuCommand}.
	 * 
	 * @param pRouter the {@link AbstractCommandRouter}
	 * @param pRequest the actual {@link ApplicationRequest}
	 */
	public ClosePopupMenuCommand(AbstractCommandRouter pRouter, ApplicationRequest pRequest)
	{
		super(pRouter, pRequest);
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public void updateUI() 
	{
		ComponentRequest cpRequest = getRequest().cast(ComponentRequest.class);
		
		MobileLauncher mcLauncher = getLauncher();

		IComponent icComponent = Util.getComponentById(mcLauncher, 
				                                       cpRequest.getComponentId(), 
				                                       true);

		IPopupMenu pmMenu = null;
		
		if (icComponent == null) 
		{
			throw new IllegalArgumentException("Component with id '"+cpRequest.getComponentId()+"' was not found!");
		}
		if (icComponent instanceof IPopupMenu)
		{
			pmMenu = (IPopupMenu)icComponent;
		}
		else if (icComponent instanceof IMenuItem)
		{
			IComponent icParent = icComponent;
			// The do-while starts at the item's parent and stops at the first IPopupMenu, or at
			// null when the chain has none.
			do
			{
				icParent = icParent.getParent();
			} while (icParent != null && !(icParent instanceof IPopupMenu));
			
			// This is null when no enclosing popup menu exists, which leads to the
			// unsupported-component error below.
			pmMenu = (IPopupMenu)icParent;
		}
		
		// Reached for components that are neither popup menu nor menu item, and for menu items
		// outside any popup menu.
		if (pmMenu == null) 
		{
			throw new IllegalArgumentException("Unsupported component"+icComponent.getClass().getName());
		}

		pmMenu.setVisible(false);
	}
	
}	// ClosePopupMenuCommand
