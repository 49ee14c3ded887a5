package com.obnodor.visionx.wizards.customizer;

import jvx.rad.ui.event.UITabsetEvent;
import jvx.rad.ui.event.type.tabset.ITabActivatedListener;

/**
 * Enables the validate button when switching between tabs other than the first one.
 */
class TabActivationListener implements ITabActivatedListener
{
	/** The page owning the validate button. */
	final EditActionsPage page;
	
	/**
	 * Creates a new listener for the given page.
	 * 
	 * @param page the page owning the validate button.
	 */
	TabActivationListener(EditActionsPage page)
	{
		this.page = page;
	}

	/**
	 * {@inheritDoc}
	 */
	public void tabActivated(UITabsetEvent aTabEvent) throws Throwable
	{
		//enable validate button if neither the old nor the new tab is the first one
		if (aTabEvent.getNewIndex() > 0 && aTabEvent.getOldIndex() > 0)
		{
			page.validateButton.setEnabled(true);
		}
	}
}
