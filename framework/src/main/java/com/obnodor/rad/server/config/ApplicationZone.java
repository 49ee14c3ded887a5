/*
 * Reads an application's config.xml from the given directory. For any /application/ path that the
 * file leaves unset, it falls back to the server zone, replacing the prefix with /server/.
 */
package com.obnodor.rad.server.config;

import java.io.File;

/**
 * The <code>ApplicationZone</code> is the config.xml of an application (in the application's
 * directory). A property that the application does not set is read from the server's config.xml,
 * where <code>/application/...</code> stands as <code>/server/...</code> (e.g. the proxy or the
 * ToPDF service that the server's settings hold for all applications).
 */
public class ApplicationZone extends Zone
{
	/** the application name. */
	private final String name;
	
	/**
	 * Creates a new <code>ApplicationZone</code>.
	 * 
	 * @param pName the application name
	 * @param pDirectory the application directory
	 */
	public ApplicationZone(String pName, File pDirectory)
	{
		super(new File(pDirectory, ServerZone.CONFIG_FILE));
		
		name = pName;
	}
	
	/**
	 * Gets the application name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getProperty(String pName)
	{
		String sValue = super.getProperty(pName);
		
		// Only a null value falls back, so an empty value that the application sets stays.
		// substring(13) drops the 13 characters of "/application/". For example,
		// "/application/proxy/host" asks the server zone for "/server/proxy/host".
		if (sValue == null && pName != null && pName.startsWith("/application/"))
		{
			sValue = Configuration.getServerZone().getProperty("/server/" + pName.substring(13));
		}
		
		return sValue;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "ApplicationZone[" + name + ", " + getFile() + "]";
	}
	
}	// ApplicationZone
