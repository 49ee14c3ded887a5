/*
 * Looks up a named data source among the indexed db entries of an application configuration and
 * builds its connection credentials. Entries are scanned from index 0 upward until one has neither
 * a name nor a url.
 */
package com.obnodor.rad.server.security;

import com.obnodor.rad.persist.jdbc.DBCredentials;

import jvx.rad.server.IConfiguration;

/**
 * The <code>DataSourceHandler</code> reads the data sources of an application's configuration:
 * <code>/application/datasource/db</code> entries with name, driver, url, username and password.
 */
public final class DataSourceHandler
{
	/**
	 * No instances.
	 */
	private DataSourceHandler()
	{
	}
	
	/**
	 * Creates the credentials of a data source.
	 * 
	 * @param pConfig the application configuration
	 * @param pName the data source name
	 * @return the credentials
	 * @throws SecurityException if there is no such data source
	 */
	public static DBCredentials createDBCredentials(IConfiguration pConfig, String pName)
	{
		for (int i = 0; ; i++)
		{
			String sPath = "/application/datasource/db(" + i + ")";
			String sName = pConfig.getProperty(sPath + "/name");
			
			if (sName == null)
			{
				// An entry with a url but no name is skipped rather than ending the scan, so later
				// named entries are still found; the first entry whose name equals pName exactly,
				// case-sensitive, wins.
				if (pConfig.getProperty(sPath + "/url") == null)
				{
					break;
				}
			}
			else if (sName.equals(pName))
			{
				return new DBCredentials(pConfig.getProperty(sPath + "/driver"), pConfig.getProperty(sPath + "/url"), 
						                 pConfig.getProperty(sPath + "/username"), pConfig.getProperty(sPath + "/password"));
			}
		}
		
		throw new SecurityException("Data source '" + pName + "' is not configured!");
	}
	
}	// DataSourceHandler
