package com.obnodor.visionx.wizards.app;

import com.obnodor.visionx.VisionX;

import jvx.rad.application.ILauncher;
import jvx.rad.genui.UICursor;
import jvx.rad.util.ExceptionHandler;

/**
 * Local class for starting the application.
 */
class ApplicationLauncher implements Runnable
{

	/** The update application page. */
	final UpdateApplicationPage page;
	
	/**
	 * Creates a new instance with the given update application page.
	 * 
	 * @param pPage the update application page.
	 */
	ApplicationLauncher(UpdateApplicationPage pPage)
	{
		page = pPage;
	}

	/**
	 * Start the application.
	 */
	@Override
	public void run()
	{
		ILauncher launcher = page.getWizardManager().getVisionX().getLauncher();

		launcher.setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
		try
		{
			// The application is started only when the instance is a VisionX. Otherwise nothing
			// happens apart from the cursor change.
			if (page.getWizardManager().getVisionX() instanceof VisionX)
			{
				((VisionX)page.getWizardManager().getVisionX()).startApplication(page.getDataBook("applications").getValueAsString("ID"));
			}
		}
		catch (Throwable t)
		{
			ExceptionHandler.show(t);
		}
		finally
		{
			// The cursor is reset in finally, so it does not stay on wait after an error.
			launcher.setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
		}
	}
}   // ApplicationLauncher
