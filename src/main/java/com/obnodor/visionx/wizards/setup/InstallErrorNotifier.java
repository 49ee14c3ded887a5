/*
 * Shows the licence installation error through the VisionX instance of the page's wizard manager.
 */
package com.obnodor.visionx.wizards.setup;

import com.obnodor.visionx.AbstractVisionX;

/**
 * The {@link InstallErrorNotifier} tells the user that the licence could not be installed (later,
 * in the UI thread).
 */
final class InstallErrorNotifier implements Runnable
{
	/** the licence page. */
	private final LicensePage page;
	
	/**
	 * Creates a new {@link InstallErrorNotifier}.
	 * 
	 * @param pPage the licence page
	 */
	InstallErrorNotifier(LicensePage pPage)
	{
		page = pPage;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		AbstractVisionX visionX = page.getWizardManager().getVisionX();
		
		// The VisionX instance is passed both as receiver and as the first argument of showError.
		visionX.showError(visionX, "The license could not be installed!");
	}
	
}	// InstallErrorNotifier
