/*
 * Gives add-on scripts the shared VisionX context and lets the same object act as their database
 * connection. Metadata, translation, logging and database calls all come from VisionXAPIContext.
 */
package com.obnodor.visionx.persist.api.addon;

import com.obnodor.visionx.api.addon.IAddOnContext;
import com.obnodor.visionx.api.addon.IDBConnection;
import com.obnodor.visionx.persist.api.VisionXAPIContext;
import com.obnodor.visionx.persist.db.DBManipulation;

import jvx.rad.model.IDataRow;

/**
 * Common class for all VisionX addon script classes.
 */
public class VisionXAddOnContext extends VisionXAPIContext implements IAddOnContext, IDBConnection
{

	//****************************************************************
	// Initialization
	//****************************************************************
	/**
	 * Create a new VisionXAddOnContext object. 
	 */
	public VisionXAddOnContext(IDataRow pMetaDataRow, DBManipulation pManipulation)
	{
		super(pMetaDataRow, pManipulation);
	}

	//****************************************************************
	// Methods implementation
	//****************************************************************
	
	/**
	 * @see IAddOnContext#getDBConnection()
	 */
	public IDBConnection getDBConnection()
	{
		// The context is its own connection, so database calls made through the returned object
		// use the DBManipulation given at construction.
		return this;
	}
	
}   // VisionXAddOnContext
