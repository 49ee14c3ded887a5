/*
 * Action listener for the plain install button. It passes the card to the controller's
 * openSolution, which handles the install.
 */
package com.obnodor.visionx;

import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

class InstallButtonListener implements IActionListener
{
	final MarketplaceController              store;
	final AppCard appCard;
	
	InstallButtonListener(AppCard aAppCard, MarketplaceController aController)
	{
		appCard  = aAppCard;
		store = aController;
	}
	@Override
	public void action(UIActionEvent aActionEvent)
	{
		appCard.store.openSolution(appCard);
	}
}
