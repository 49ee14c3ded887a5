/*
 * Extends the licence life-cycle object with a lazily created installation object. The Install
 * instance is created on first request and stored under the key "install", so later calls return
 * the same object.
 */
package com.obnodor.visionx;

import com.obnodor.rad.server.annotation.StrictIsolation;
import com.obnodor.visionx.server.object.Install;

/**
 * The <code>Setup</code> is the life-cycle object of the configuration session that sets VisionX up.
 * Besides the licence objects of {@link License}, it holds the <code>install</code> object, which
 * creates the VisionX repository and the database of the demo application.
 */
@StrictIsolation
public class Setup extends License
{
	/**
	 * Creates the <code>Setup</code> object.
	 */
	public Setup()
	{
	}
	
	/**
	 * Gets the installation object of the setup.
	 * 
	 * @return the installation object
	 */
	public Install getInstall()
	{
		// The object is cached through the inherited get/put, so only the first call creates an
		// Install; later calls return that stored instance.
		Install install = (Install)get("install");
		
		if (install == null)
		{
			install = new Install();
			
			put("install", install);
		}
		
		return install;
	}
	
}	// Setup
