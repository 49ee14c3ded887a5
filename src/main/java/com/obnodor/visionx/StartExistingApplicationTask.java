package com.obnodor.visionx;

import jvx.rad.util.IRunnable;

/**
 * Starts the first listed application when the welcome guide's start marker or icon is clicked.
 */
class StartExistingApplicationTask implements IRunnable
{
	
	/**
	 * The Guide instance of this {@link IRunnable} task.
	 */
	final WelcomeGuide guide;
	
	/**
	 * Creates a new instance of <code>StartExistingApplicationTask</code>.
	 * 
	 * @param guide the {@link WelcomeGuide} of this task.
	 */
	StartExistingApplicationTask(WelcomeGuide guide)
	{
		this.guide = guide;
	}
	
	/**
	 * Starts the first entry of existing Applications.
	 */
	@Override
	public void run() 
	{
		try
		{
			// Always row 0, not the selected row; this fails without rows, and the error is then
			// reported.
			guide.visionX.startApplication(guide.visionX.rdbApplications.getDataRow(0).getValueAsString("ID"));
		}
		catch (Throwable th)
		{
			guide.visionX.error(th);
		}	
	}

}
