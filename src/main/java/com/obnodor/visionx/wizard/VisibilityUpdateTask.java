package com.obnodor.visionx.wizard;

/**
 * <code>VisibilityUpdateTask</code> a Runnable to update
 * {@link WizardFrame#timerButton} and other components's visibility. 
 */
class VisibilityUpdateTask implements Runnable
{    
	/** the {@link DelayedVisibilityTask} to get the new visibility values from */
	final DelayedVisibilityTask delayedTask;
	
    /**
     * Creates a new instance to update the visiblity values.
     * 
     * @param pTask the {@link DelayedVisibilityTask} to get the new visibility values from
     */
	VisibilityUpdateTask(DelayedVisibilityTask pTask) 
    {
    	this.delayedTask = pTask;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void run()
    {
    	// Runs on the UI thread and applies the four flags to the frame's timer, screenshot and
    	// two language buttons.
    	delayedTask.frame.timerButton.setVisible(delayedTask.showFirst);
    	delayedTask.frame.screenshotButton.setVisible(delayedTask.showSecond);
		delayedTask.frame.languageDeButton.setVisible(delayedTask.showThird);
		delayedTask.frame.languageEnButton.setVisible(delayedTask.showFourth);
    }
}
