package com.obnodor.visionx.wizards;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.EmbeddedApplication;
import com.obnodor.visionx.wizard.WizardManager;

import jvx.rad.application.IApplication;
import jvx.rad.application.IWorkScreen;
import jvx.rad.util.ExceptionHandler;

/**
 * Closes the open work screens of a class in the current embedded application
 */
class WorkScreenOpener implements Runnable
{
	final WizardManager manager;
	final String screenName;

	WorkScreenOpener(WizardManager pManager, String pScreenName)
	{
		manager = pManager;
		screenName = pScreenName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void run()
	{
		// open the screen
		EmbeddedApplication embeddedApplication = manager.getVisionX().getCurrentApplication();
		if (embeddedApplication != null)
		{
			IApplication application = embeddedApplication.getApplication();
			if (application instanceof ProjX)
			{
				try
				{
					// The open screens of the class are closed; the bounds of the first are kept for reopening.
					IWorkScreen[] screens = ((ProjX)application).getOpenWorkScreens(screenName);

					if (screens.length > 0)
					{
						// store the size
						manager.setWizardData("WORKSCREEN_BOUNDS", ((ProjX)application).getContainer(screens[0]).getBounds());

						((ProjX)application).close(screenName);
					}
				}
				catch(Throwable t)
				{
					ExceptionHandler.show(t);
				}
			}
		}
	}
}
