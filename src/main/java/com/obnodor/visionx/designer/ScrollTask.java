package com.obnodor.visionx.designer;

import java.util.TimerTask;

import javax.swing.SwingUtilities;

/**
 * The <code>ScrollTask</code> class is the timer task for scrolling design panel, when the mouse pointer is 
 * near design panel bounds and a component is being dragged.
 */
class ScrollTask extends TimerTask
{
	
	/** the design panel. */
	final DesignPanel designPanel;
	
	/**
	 * Creates a timer task.
	 * 
	 * @param designPanel the designPanel
	 */
	ScrollTask(DesignPanel designPanel)
	{
		this.designPanel = designPanel;
	}

	@Override
	public void run()
	{
		boolean changed = false;

		if (designPanel.horizontalScrollDirection != 0 
			&& designPanel.horizontalScrollBar != null)
		{
			int value = designPanel.horizontalScrollBar.getValue();
			// Each tick moves the bar two units per direction step; the scroll bar may clamp the
			// value at its ends.
			designPanel.horizontalScrollBar.setValue(value + designPanel.horizontalScrollDirection * 2);
			
			// Compared after setValue, so a bar already at its limit reports no change.
			changed = value != designPanel.horizontalScrollBar.getValue();
		}

		if (designPanel.verticalScrollDirection != 0 
				&& designPanel.verticalScrollBar != null)
		{
			int value = designPanel.verticalScrollBar.getValue();
			designPanel.verticalScrollBar.setValue(value + designPanel.verticalScrollDirection * 2);
			
			// Keeps an earlier horizontal change even when the vertical bar is stuck.
			changed = changed || value != designPanel.verticalScrollBar.getValue();
		}

		// Redrag only when something actually scrolled, to avoid needless events each tick.
		if (changed)
		{
			//during move, dragged component is set adapted to current position
			//force mouse position update to move dragged component in case of no drag occurs (mouse do not move but scrollbars move)
			//Note: Scrolling and Mouse Dragging occurs simultaneously
			SwingUtilities.invokeLater(new MouseDragRunnable(this));
		}
	} 
}
