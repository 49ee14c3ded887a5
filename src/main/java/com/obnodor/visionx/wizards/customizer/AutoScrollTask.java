package com.obnodor.visionx.wizards.customizer;

import com.obnodor.rad.ui.swing.ext.JVxScrollPane;

import java.util.TimerTask;

/**
 * Timer-task that scrolls the actions overview vertically while a scroll direction is set.
 */
class AutoScrollTask extends TimerTask
{
	/** The page owning the actions overview. */
	final EditActionsPage page;
	
	AutoScrollTask(EditActionsPage page)
	{
		this.page = page;
	}

	/**
	 * {@inheritDoc}
	 * @see java.util.TimerTask#run()
	 */
	@Override
	public void run()
	{
		//scroll only if a direction is set
		if (page.scrollDirection != 0)
		{
			// The scroll panel's resource is assumed to be a JVxScrollPane.
			JVxScrollPane scrollPane = (JVxScrollPane)page.actionsScrollPanel.getResource();
			
			//do a little scroll up/down
			scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + (page.scrollDirection*2));
		}
	}
}
