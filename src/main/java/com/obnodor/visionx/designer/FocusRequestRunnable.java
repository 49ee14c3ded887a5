package com.obnodor.visionx.designer;

/**
 * The <code>FocusRequestRunnable</code> class is the runnable for requesting focus.
 */
class FocusRequestRunnable implements Runnable
{
	
	/** reference to the design panel. */
	final DesignPanel designPanel;

	/**
	 * Creates a new <code>FocusRequestRunnable</code>.
	 * 
	 * @param designPanel the design panel
	 */
	FocusRequestRunnable(DesignPanel designPanel)
	{
		this.designPanel = designPanel;
	}
	
	@Override
	public void run()
	{
		// Skips the request when the glass pane already owns focus.
		if (!designPanel.glassPane.hasFocus())
		{
			designPanel.glassPane.requestFocusInWindow();
		}
	}
}
