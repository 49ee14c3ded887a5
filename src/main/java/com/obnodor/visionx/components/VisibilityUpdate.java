/*
 * Applies the flags stored in a TimerRestoreTask to the screen's timer, screenshot, German and
 * English buttons; TimerRestoreTask queues it through UIComponent.invokeLater rather than running
 * it from the sleeping thread.
 */
package com.obnodor.visionx.components;

/**
 * Restores the visibility of the work screen buttons.
 */
class VisibilityUpdate implements Runnable
{
	final TimerRestoreTask task;
	
	VisibilityUpdate(TimerRestoreTask pTask)
	{
		task = pTask;
	}
	
	@Override
	public void run()
	{
		task.screen.timerButton.setVisible(task.timerVisible);
		task.screen.screenshotButton.setVisible(task.screenshotVisible);
		task.screen.germanButton.setVisible(task.germanVisible);
		task.screen.englishButton.setVisible(task.englishVisible);			
	}
}
