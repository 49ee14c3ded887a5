/*
 * Action listener for the Download item of the split-button popup. It asks the card's controller
 * to save that card's solution file.
 */
package com.obnodor.visionx;

import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

class DownloadMenuListener implements IActionListener
{
	final MarketplaceController              store;
	final AppCard appCard;
	
	DownloadMenuListener(AppCard aAppCard, MarketplaceController aController)
	{
		appCard  = aAppCard;
		store = aController;
	}
	
	@Override
	public void action(UIActionEvent aEvent)
	{
		appCard.store.saveSolutionFile(appCard);
	}

}
