package com.obnodor.visionx;

import jvx.rad.model.ModelException;
import jvx.rad.model.event.DataRowEvent;
import jvx.rad.model.event.IDataRowListener;

/**
 * Reloads the Applist on changes.
 * 
 * @see IDataRowListener
 */
class VisionXDataRowListener implements IDataRowListener
{

	/**
	 * Placeholder for the {@link VisionX} to notify on changes.
	 */
	final VisionX visionX;
	
	/**
	 * Creates a new instance of <code>VisionXDataRowListener</code>.
	 * 
	 * @param visionX the {@link VisionX}.
	 */
	VisionXDataRowListener(VisionX visionX)
	{
		this.visionX = visionX;
	}
	
	/**
	 * Triggers the Applist update and search on each change.
	 * 
	 * @param e {@inheritDoc}.
	 */
	public void valuesChanged(DataRowEvent e) throws ModelException
	{
		// Every change to any value triggers the update, and nothing filters by column.
		visionX.notifyUpdateApplistAndSearch();
	}

}
