package com.obnodor.visionx.wizard;

import jvx.rad.genui.UIComponent;

/**
 * <code>DelayedVisibilityTask</code> is used to execute delayed changes of visibility
 * of some buttons of a {@link WizardFrame}.
 */
class DelayedVisibilityTask implements Runnable
{
	/** the WizardFrame to be processed */
	final WizardFrame frame;

	/** the new visible flag of the timer button */
	final boolean showFirst;

	/** the new visible flag of the screenshot button */
	final boolean showSecond;

	/** the new visible flag of the german language button */
	final boolean showThird;

	/** the new visible flag of the english language button */
	final boolean showFourth;

	/**
	 * Creates a new DelayedVisibilityTask.
	 * @param frame the WizardFrame to be processed
	 * @param showFirst the new visible flag of the timer button
	 * @param showSecond the new visible flag of the screenshot button
	 * @param showThird the new visible flag of the german language button
	 * @param showFourth the new visible flag of the english language button
	 */
	DelayedVisibilityTask(WizardFrame frame, boolean showFirst, boolean showSecond, boolean showThird, boolean showFourth)
	{
		this.frame = frame;
		this.showFirst = showFirst;
		this.showSecond = showSecond;
		this.showThird = showThird;
		this.showFourth = showFourth;
	}
	
	/**
	 * Sleeps and sets the new visibility values.
	 */
	@Override
	public void run()
	{
		try 
		{
			// The thread sleeps 15 seconds before the frame's buttons change.
			Thread.sleep(15000);
		}
		catch(Exception e)
		{
			// This return does not skip the update, because the finally block still schedules it
			// after an interruption.
			return;
		}
		finally
		{
			// Component updates are handed to the UI thread instead of being made from this worker
			// thread.
			UIComponent.invokeLater(new VisibilityUpdateTask(this));
		}
	}
}
