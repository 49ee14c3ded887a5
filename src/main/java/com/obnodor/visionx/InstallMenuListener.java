/*
 * Action listener for the Install item of the split-button popup. It passes the card to the
 * controller's openSolution to install it.
 */
package com.obnodor.visionx;

import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

class InstallMenuListener implements IActionListener
{
	final MarketplaceController              store;
	final AppCard appCard;
	
	InstallMenuListener(AppCard aAppCard, MarketplaceController aController)
	{
		appCard  = aAppCard;
		store = aController;
	}
	
	@Override
	public void action(UIActionEvent aActionEvent) throws Throwable
	{
		appCard.store.openSolution(appCard);
		
	}

}
