/*
 * Binds a zone to config.xml in a given directory and offers a static check for that file.
 * CONFIG_FILE is also the name that application zones and Configuration look for.
 */
package com.obnodor.rad.server.config;

import java.io.File;

/**
 * The <code>ServerZone</code> is the server's config.xml (in the directory <code>server</code> of
 * the configuration directory).
 */
public class ServerZone extends Zone
{
	/** the name of the config file. */
	public static final String CONFIG_FILE = "config.xml";
	
	/**
	 * Creates a new <code>ServerZone</code>.
	 * 
	 * @param pDirectory the directory of the config file
	 */
	public ServerZone(File pDirectory)
	{
		super(new File(pDirectory, CONFIG_FILE));
	}
	
	/**
	 * Gets whether a directory holds a server config file.
	 * 
	 * @param pDirectory the directory
	 * @return <code>true</code> if it holds a config.xml
	 */
	public static boolean isValid(File pDirectory)
	{
		// A null directory gives false, and isFile excludes a directory named config.xml.
		return pDirectory != null && new File(pDirectory, CONFIG_FILE).isFile();
	}
	
}	// ServerZone
