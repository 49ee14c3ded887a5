/*
 * Gives module scripts the shared VisionX context plus the application name and an updating flag,
 * both fixed at construction. The same object serves as the module's database connection.
 * updateClasspath turns relative client library paths into absolute ones under the application
 * directory before handing them to ApplicationStorage.
 */
package com.obnodor.visionx.persist.api.module;

import com.obnodor.visionx.api.module.IDBConnection;
import com.obnodor.visionx.api.module.IModuleContext;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.persist.api.VisionXAPIContext;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jvx.rad.model.IDataRow;

/**
 * Common class for all VisionX module script classes.
 */
public class VisionXModuleContext extends VisionXAPIContext implements IDBConnection, IModuleContext
{
	
	//****************************************************************
	// Instance members
	//****************************************************************
	
	private String applicationName;
	
	/**
	 * Constructor flag returned unchanged by isUpdating.
	 */
	private boolean updating;
	
	//****************************************************************
	// Initialization
	//****************************************************************
	
	/**
	 * Create a new VisionXModuleContext object.
	 */
	public VisionXModuleContext(IDataRow pMetaDataRow, String pApplicationName, DBManipulation pManipulation, boolean pUpdating)
	{
		super(pMetaDataRow, pManipulation);
		
		this.applicationName = pApplicationName;
		this.updating = pUpdating;
	}
	
	//****************************************************************
	// Methods implementation
	//****************************************************************
	
	/**
	 * @see IModuleContext#getApplicationName()
	 */
	public String getApplicationName()
	{
		return applicationName;
	}
	
	/**
	 * @see IModuleContext#getDBConnection()
	 */
	public IDBConnection getDBConnection()
	{
		return this;
	}
	
	/** 
	 * @see IModuleContext#updateClasspath(java.util.List)
	 */
	public void updateClasspath(List<String> pClientLibs) throws Exception
	{
		AppManager appMgr = AppManager.getInstance(getApplicationName());
		// The application directory is taken as the grandparent of the client library directory,
		// for example a library directory of <app>/x/lib gives <app>.
		File appDir = appMgr.getClientLibDir().getParentFile().getParentFile();
		List<String> absClientLibs = new ArrayList<String>();
		
		for (String clientLib : pClientLibs)
		{			
			// Each entry is resolved against that directory, so "lib/foo.jar" becomes
			// <app>/lib/foo.jar.
			absClientLibs.add(new File(appDir, clientLib).getAbsolutePath());
		}
		
		ApplicationStorage.updateClasspath(appMgr, absClientLibs);
	}
	
	/**
	 * @see IModuleContext#isUpdating()
	 */
	public boolean isUpdating()
	{
		return updating;
	}
	
}   // VisionXModuleContext
