package com.obnodor.visionx.wizards.setup;

import jvx.rad.util.ExceptionHandler;

/**
 * Shows a warning that an invalid license couldn't be applied.
 */
class LicenseWarningTask implements Runnable
{
	/** reference to surrounding page */
	final LicensePage page;
	
	LicenseWarningTask(LicensePage ppage)
	{
		page = ppage;
	}
	
	@Override
	public void run()
	{
		try
		{
			// Runs as a Runnable, so errors cannot be thrown to the caller and are shown through
			// ExceptionHandler.
			page.getWizardManager().getVisionX().showWarning(null, 
					"Couldn't change license because new license was invalid!");			
		}
		catch (Throwable t)
		{
			ExceptionHandler.show(t);
		}
	}
}
