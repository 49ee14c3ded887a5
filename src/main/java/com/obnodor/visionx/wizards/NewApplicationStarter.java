package com.obnodor.visionx.wizards;

import com.obnodor.visionx.AbstractVisionX;
import com.obnodor.visionx.VisionX;

import jvx.rad.util.ExceptionHandler;

/**
 * Starts a new application.
 */
class NewApplicationStarter implements Runnable
{
	/** The wizard instance. */
	final NewApplicationWizard applicationWizard;

	/**
	 * Create a new starter instance.
	 * 
	 * @param pApplicationWizard the current application wizard
	 */
	NewApplicationStarter(NewApplicationWizard pApplicationWizard)
	{
		applicationWizard = pApplicationWizard;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run()
	{
		try
		{
			AbstractVisionX visionX = applicationWizard.getWizardManager().getVisionX();
			// The application is started only when the running instance is a VisionX; the reload
			// below happens either way.
			if (visionX instanceof VisionX)
			{
				((VisionX)visionX).startApplication(applicationWizard.getDataBook("applications").getValueAsString("ID"), true);
			}
			
			// Reloaded after the start so the list of life cycle objects is up to date.
			applicationWizard.getDataBook("lifeCycleObjects").reload();
		}
		catch(Throwable t)
		{
			// Any failure, including from the reload, is shown to the user instead of being thrown
			// out of run().
			ExceptionHandler.show(t);
		}
	}
}
