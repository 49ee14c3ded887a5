/*
 * Wraps the designer's openDesignerOverview call in a Runnable so that code which runs tasks later
 * can trigger it; it holds nothing but the designer reference.
 */
package com.obnodor.visionx.designer;

/**
 * The {@link OverviewGuideRunnable} opens the designer overview guide (later in the UI thread, when
 * the overview work screen is shown).
 */
final class OverviewGuideRunnable implements Runnable
{
	/** the designer. */
	private final UIDesigner designer;
	
	/**
	 * Creates a new {@link OverviewGuideRunnable}.
	 * 
	 * @param pDesigner the designer
	 */
	OverviewGuideRunnable(UIDesigner pDesigner)
	{
		designer = pDesigner;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		designer.openDesignerOverview();
	}
	
}	// OverviewGuideRunnable
