package com.obnodor.visionx;

import jvx.rad.util.IRunnable;

/**
 * Runs a pending update of the store manager once and removes itself from the store manager's events.
 * 
 * @see IRunnable
 * @see #run()
 */
class ListenerDetachTask implements IRunnable
{
	 
	/**
	 * The referenced {@link VisionX}.
	 */
	final VisionX visionX;
	
	/**
	 * Creates a new instance of <code>ListenerDetachTask</code>.
	 * 
	 * @param visionX the referenced {@link VisionX}.
	 */
	ListenerDetachTask(VisionX visionX)
	{
		this.visionX = visionX;
	}

	/**
	 * Runs the pending update, if required, and detaches this listener.
	 */
	public void run() 
	{
		// The pending update runs at most once; after that the listener detaches itself from both
		// events.
		if (visionX.storeManager.isActive())
		{ 
			visionX.storeManager.selectAddOnsCategory();
		}
		
		visionX.storeManager.eventReloaded().removeListener(this);
		visionX.storeManager.eventStopped().removeListener(this);
	}
	
}
