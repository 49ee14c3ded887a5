/*
 * Lists only the VisionX modules: the restrict condition keeps rows whose APPL_ID is 'visionx'.
 * Every insert, update or delete is refused with a SecurityException.
 */
package com.obnodor.visionx.persist;

import com.obnodor.visionx.server.AppManager;

import jvx.rad.model.ModelException;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.event.DataBookEvent;

/**
 * A DataBook Storage to list all available modules
 */
public class AvailableModulesStorage extends AbstractAvailableModulesStorage
{
	/**
	 * Creates a new <code>AvailableModulesStorage</code>.
	 */
	public AvailableModulesStorage()
	{
		super();
		
		setVisionXEnabled(true);
		// only the modules of VisionX
		setRestrictCondition(new Equals("APPL_ID", "visionx"));
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void insert(AppManager pAppManager, DataBookEvent pEvent) throws ModelException
	{
		// Refused as a SecurityException rather than a ModelException, whatever the event holds.
		throw new SecurityException("It's not allowed to insert a module!");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void update(AppManager pAppManager, DataBookEvent pEvent) throws ModelException
	{
		throw new SecurityException("It's not allowed to update a module!");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(AppManager pAppManager, DataBookEvent pEvent) throws ModelException
	{
		throw new SecurityException("It's not allowed to delete a module!");
	}

}
