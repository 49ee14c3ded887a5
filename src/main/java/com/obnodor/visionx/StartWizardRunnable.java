package com.obnodor.visionx;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.visionx.wizards.DesignerStartWizard;

import jvx.rad.util.ExceptionHandler;

/**
 * Shows the {@link DesignerStartWizard} if the embedded ProjX application has no work screens
 * and resets the cursor of the launcher afterwards.
 */
class StartWizardRunnable implements Runnable
{

	/**
	 * The embedded application this runnable handles.
	 */
	final EmbeddedApplication application;

	/**
	 * Creates a new instance of {@link StartWizardRunnable}.
	 * 
	 * @param application_p the embedded application this runnable handles
	 */
	StartWizardRunnable(EmbeddedApplication application_p)
	{
		application = application_p;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		try
        {
        	// The cast assumes the embedded application is a ProjX; otherwise the
        	// ClassCastException is shown by the catch below.
        	if (((ProjX)application.application).getWorkScreens().length == 0)
        	{
        		application.visionX.getWizardManager().showWizard(DesignerStartWizard.class);
        	}
        }
        catch (Throwable e_p)
        {
        	ExceptionHandler.show(e_p);
        }
        finally
        {
        	// The cursor is reset in finally so it is restored even when showing the wizard fails.
        	application.launcher.setCursor(null);
        }
	}
	
}
