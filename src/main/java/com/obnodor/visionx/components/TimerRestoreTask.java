/*
 * Waits 15 seconds off the UI thread, then queues a VisibilityUpdate that puts back the four
 * button visibilities captured at construction.
 */
package com.obnodor.visionx.components;

import jvx.rad.genui.UIComponent;

/**
 * Restores all button states after a delay of 15 seconds.
 */
class TimerRestoreTask implements Runnable
{
	final boolean timerVisible;
	final boolean screenshotVisible;
	final boolean germanVisible;
	final boolean englishVisible;
	final VisionXWorkScreen screen;
	
	TimerRestoreTask(VisionXWorkScreen pScreen, boolean pTimerVisible, boolean pScreenshotVisible, boolean pGermanVisible, boolean pEnglishVisible)
	{
		screen = pScreen;
		timerVisible = pTimerVisible;
		screenshotVisible = pScreenshotVisible;
		germanVisible = pGermanVisible;
		englishVisible = pEnglishVisible;
	}
	
	@Override
	public void run()
	{
		try
		{
			Thread.sleep(1000 * 15);
		}
		catch(Exception e)
		{
			// The finally block runs even after this early return, so an interrupted wait still
			// restores the buttons, only sooner.
			return;
		}
		finally
		{
			UIComponent.invokeLater(new VisibilityUpdate(TimerRestoreTask.this));
		}			
	}
}
