/*
 * Action listener for the plain download button. It asks the card's controller to save the
 * solution file for that card.
 */
package com.obnodor.visionx;

import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

class DownloadButtonListener implements IActionListener
{
	final MarketplaceController              store;
	final AppCard appCard;
	
	DownloadButtonListener(AppCard aAppCard, MarketplaceController aController)
	{
		appCard  = aAppCard;
		store = aController;
	}
	
	@Override
	public void action(UIActionEvent aActionEvent)
	{
		appCard.store.saveSolutionFile(appCard);
	}
}
