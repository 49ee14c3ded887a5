package com.obnodor.visionx.designer;

/**
 * The <code>MouseDragRunnable</code> class is the runnable for firing mouse drag.
 */
class MouseDragRunnable implements Runnable
{
	
	/** reference to the scroll task. */
	final ScrollTask task;
	
	/**
	 * Creates a new <code>MouseDragRunnable</code>.
	 * 
	 * @param task the task 
	 */
	MouseDragRunnable(ScrollTask task)
	{
		this.task = task;
	}
	
	@Override
	public void run()
	{
		// Replays the last recorded event, so the dragged component follows the scrolled view
		// although the mouse has not moved.
		task.designPanel.mouseDragged(task.designPanel.lastMouseEvent);
	}
}
