/*
 * Reports whether reading a file's timestamp is allowed, returning false if a SecurityException is
 * raised.
 */
package com.obnodor.visionx.util;

import java.io.File;

public final class ClientUtil 
{

	private ClientUtil() 
	{
		
	}
	
	public static final boolean isFileChooserAccessible()
	{
		try
		{
			File file = new File("");
			file.lastModified();
		}
		catch(SecurityException e) 
		{
			return false;
		}
		
		return true;
	}
	
}
