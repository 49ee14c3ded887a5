package com.obnodor.visionx.components.task;

/**
 * The <code>ElapsedTimeLabelUpdater</code> updates the elapsed time label.
 */
class ElapsedTimeLabelUpdater implements Runnable
{
	final int fCycle;
	final ElapsedTimeTicker etMeter;
	/**
	 * Create the instance
	 * 
	 * @param pOwner the ElapsedTimeTicker calling
	 * @param iCycle the current cycle
	 */
	ElapsedTimeLabelUpdater(ElapsedTimeTicker pOwner, int iCycle)
	{
		this.etMeter = pOwner;
		fCycle = iCycle;
	}
	
	/** {@inheritDoc} */
	@Override
	public void run()
	{
		// The label is only overwritten from the eleventh second on, so short tasks keep their
		// original text.
		if (fCycle >= 11)
		{
			// The cycle counts seconds; for example 75 gives minutes 1 and seconds 15, shown as
			// "01:15".
			int seconds = fCycle % 60;
			int minutes = fCycle / 60;
			
			etMeter.worker.progressLabel.setText(TaskWorker.twoDigitFormat.format(minutes) + ":" + TaskWorker.twoDigitFormat.format(seconds));
		}
	}	
	
}	// ElapsedTimeLabelUpdater
