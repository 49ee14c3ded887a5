/*
 * Holds the three settings of an online help, the root directory, the table of contents directory
 * and the server address, as an unchangeable value object. All three are set once in the
 * constructor and are never checked, so null values pass through to the code that reads them.
 */
package com.obnodor.rad.help;

import java.io.File;

/**
 * The {@link Config} is the configuration of an online help: the root directory of the help, the
 * directory of the table of contents (structure) below the root, and the address under which the
 * help files are served.
 */
public class Config
{
	/** the root directory. */
	private final File rootPath;
	
	/** the structure directory. */
	private final File structurePath;
	
	/** the server address of the help files. */
	private final String serverUrl;
	
	/**
	 * Creates a new {@link Config}.
	 * 
	 * @param pRootPath the root directory of the help
	 * @param pStructurePath the directory of the table of contents
	 * @param pServerUrl the address of the help files, ending with <code>/</code>
	 */
	public Config(File pRootPath, File pStructurePath, String pServerUrl)
	{
		// The values are taken as given; the server address is later parsed as a URL to build the
		// search index name, so an invalid address fails only then.
		rootPath = pRootPath;
		structurePath = pStructurePath;
		serverUrl = pServerUrl;
	}
	
	/**
	 * Gets the root directory of the help.
	 * 
	 * @return the root directory
	 */
	public File getRootPath()
	{
		return rootPath;
	}
	
	/**
	 * Gets the directory of the table of contents.
	 * 
	 * @return the structure directory
	 */
	public File getStructurePath()
	{
		return structurePath;
	}
	
	/**
	 * Gets the address of the help files.
	 * 
	 * @return the address
	 */
	public String getServerUrl()
	{
		return serverUrl;
	}
	
}	// Config
