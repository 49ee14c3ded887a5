/*
 * Performs one fade step on the event thread: it raises the content opacity and repaints the
 * overlay panel.
 */
package com.obnodor.visionx.components.overlay;

class FadeStepTask implements Runnable
{
	final FadeOutTask task;

	FadeStepTask(FadeOutTask pTask)
	{
		this.task = pTask;
	}

	@Override
	public void run()
	{
		// Ten steps add 0.8, which brings the mask alpha of 0.8 - opacity down to zero when
		// opacity starts at 0.
		task.content.opacity += 0.08f;
		task.content.overlayPanel.repaint();
	}
}
