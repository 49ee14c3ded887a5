package com.obnodor.visionx.wizards.customizer;

import jvx.rad.genui.UIColor;
import jvx.rad.ui.event.UIMouseEvent;

/**
 * Sets the background of the mouse event's source to orange.
 */
class SetOrangeBackgroundTask implements Runnable
{
	/** The mouse event providing the source component. */
	final UIMouseEvent event;
	
	/** The page that created the task. */
	final ColorChooserPage page;
	
	/**
	 * Creates a new task for the given mouse event.
	 * 
	 * @param page the page that created the task.
	 * @param event the mouse event.
	 */
	SetOrangeBackgroundTask(ColorChooserPage page, UIMouseEvent event)
	{
		this.page = page;
		this.event = event;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		// Whatever component fired the event is recoloured; the page is stored but not used here.
		event.getSource().setBackground(UIColor.orange);
	}
}
