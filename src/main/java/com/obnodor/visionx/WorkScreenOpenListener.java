/*
 * Opens an option button's work screen in a new frame, but only when the current application is a
 * ProjX; other application types are ignored. It stores the VisionX language under
 * "Application.language", loads the screen class with the application's own class loader, and
 * shows it with the button's title. VisionX and then the button each configure the new frame.
 */
package com.obnodor.visionx;

import com.obnodor.apps.projx.ApplicationFrame;
import com.obnodor.apps.projx.ProjX;

import jvx.rad.application.IApplication;
import jvx.rad.ui.event.IActionListener;
import jvx.rad.ui.event.UIActionEvent;

class WorkScreenOpenListener implements IActionListener
{

	final AbstractWorkScreenOptionButton button;
	
	WorkScreenOpenListener(AbstractWorkScreenOptionButton aButton)
	{
		button = aButton;
	}

	@Override
	public void action(UIActionEvent actionEvent) throws Throwable
	{
		VisionX visionX = button.getVisionX();
		IApplication currentApplication = visionX.getCurrentApplication().getApplication();
		if (currentApplication instanceof ProjX)
		{
			((ProjX)currentApplication).putObject("Application.language", visionX.getLanguage());
			ClassLoader applicationClassloader = visionX.getCurrentApplication().getApplicationClassLoader();
			Class<?> c = applicationClassloader.loadClass(button.getWorkScreenClassName());
			ApplicationFrame af = ApplicationFrame.show(button.getFrameTitle(), (ProjX)currentApplication, c, null);
			visionX.configureFrame(af);
			button.configureFrame(af);
		}
	}
}
