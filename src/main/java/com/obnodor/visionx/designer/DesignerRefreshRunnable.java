package com.obnodor.visionx.designer;

/**
 * The <code>DesignerRefreshRunnable</code> refreshes the designer.
 */
class DesignerRefreshRunnable implements Runnable
{
	
	/** reference to the designer. */
	final UIDesigner designer;
	
	/**
	 * Creates a new <code>DesignerRefreshRunnable</code>.
	 * 
	 * @param designer the designer
	 */
	DesignerRefreshRunnable(UIDesigner designer)
	{
		this.designer = designer;
	}
	
	@Override
	public void run()
	{
		// Runs the refresh at whatever time the runnable is executed by its caller.
		designer.refresh();
	}
}
