/*
 * Inserts an add-on into the scheduler's screen, taking the file handle from the screen's
 * EXTERNAL_FILEHANDLE parameter and showing a wait cursor while it works.
 */
package com.obnodor.visionx.screens;

import jvx.rad.genui.UICursor;
import jvx.rad.io.IFileHandle;
import jvx.rad.util.ExceptionHandler;

class AddOnInsertTask implements Runnable
{
	final AddOnInsertScheduler scheduler;
	
	AddOnInsertTask(AddOnInsertScheduler scheduler)
	{
		this.scheduler = scheduler;
	}
	
	@Override
	public void run() 
	{
		try
		{
			scheduler.screen.getApplication().getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.WAIT_CURSOR));
			scheduler.screen.doInsertAddOn((IFileHandle)scheduler.screen.getParameter("EXTERNAL_FILEHANDLE"));
		}
		catch(Throwable th)
		{
			// Errors are shown to the user here instead of being thrown out of the deferred task.
			ExceptionHandler.show(th);
		}	
		finally
		{
			// Runs in finally so the cursor goes back to default even when the insert fails.
			scheduler.screen.getApplication().getLauncher().setCursor(UICursor.getPredefinedCursor(UICursor.DEFAULT_CURSOR));
		}
	}
}
