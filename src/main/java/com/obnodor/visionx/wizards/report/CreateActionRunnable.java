/*
 * Checks that a component is selected in the designer and then runs ReportActionWriter on the same
 * page and error array. Any error reaches the caller through slot 0 of that array.
 */
package com.obnodor.visionx.wizards.report;

/**
 * The {@link CreateActionRunnable} creates the report action for the button that is selected in
 * the designer (automatic assignment of the {@link ReportActionPage}): the action of the button
 * gets the code that shows the report. It runs in the UI thread; an error is stored in the given
 * array.
 */
final class CreateActionRunnable implements Runnable
{
	/** the page. */
	private final ReportActionPage page;
	
	/** the array for the error. */
	private final Throwable[] errors;
	
	/**
	 * Creates a new {@link CreateActionRunnable}.
	 * 
	 * @param pPage the report action page
	 * @param pErrors the array for an error (at least one element)
	 */
	CreateActionRunnable(ReportActionPage pPage, Throwable[] pErrors)
	{
		page = pPage;
		errors = pErrors;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		// Without a selected component the writer is not run; the error goes into slot 0, which
		// the caller must provide.
		if (page.getWizardManager().getDesigner().getSelectedComponent() == null)
		{
			errors[0] = new IllegalStateException("No button selected!");
			
			return;
		}
		
		// The writer receives the same array, so its failures land where the caller already looks.
		new ReportActionWriter(page, errors).run();
	}
	
}	// CreateActionRunnable
