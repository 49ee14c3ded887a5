package com.obnodor.visionx.designer;

import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.IRunnable;

/**
 * The <code>NewTableRunnable</code> adds a new group (table).
 */
class NewTableRunnable implements IRunnable
{
	
	/** the guide. */
	private final DesignOptionsGuide guide;
	
	/** the index. */
	private final int index;
	
	/**
	 * Creates a new runnable.
	 * 
	 * @param guide the guide
	 * @param index the component count
	 */
	NewTableRunnable(DesignOptionsGuide guide, int index)
	{
		this.guide = guide;
		this.index = index;
	}

	@Override
	public void run()
	{
		// Selects the last tab, since index is the tab count.
		guide.designer.tabsetPanel.setSelectedIndex(index - 1);
		
		try 
		{
			// Failures are shown to the user instead of propagating out of the click handler.
			guide.designer.doNewTable(null);
		} 
		catch (Throwable e) 
		{
			ExceptionHandler.show(e);
		} 
	}	
}
