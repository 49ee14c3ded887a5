package com.obnodor.visionx.screens;

import com.obnodor.visionx.Session;
import com.obnodor.visionx.persist.AddOnStorage;

import jvx.rad.persist.IStorage;

/**
 * The <code>AddOns</code> related data storages.
 * 
 */
public class AddOns extends Session
{
	/**
	 * Gets the add-on storage.
	 * 
	 * @return the add-on storage
	 * @throws Exception if the add-on storage can't be created
	 */
	public IStorage getAddOns() throws Exception
	{
		// The storage is created and opened once, then cached in the session under "addOns" so
		// later calls reuse the same opened instance.
		AddOnStorage addOns = (AddOnStorage)get("addOns");
		
		if (addOns == null)
		{
			addOns = new AddOnStorage();
			addOns.open();
			
			put("addOns", addOns);
		}
		
		return addOns;
	}
}
