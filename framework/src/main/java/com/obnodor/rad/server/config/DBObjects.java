/*
 * Maps the framework's standard table and column names to the names an application configures. It
 * falls back to the standard name when no configuration is given or the path is unset.
 */
package com.obnodor.rad.server.config;

import jvx.rad.server.IConfiguration;

/**
 * The <code>DBObjects</code> gives the names of the framework's database objects (users, roles,
 * access rules, ...) as an application configures them. A table is renamed with
 * <code>/application/securitymanager/database/tables/&lt;TABLE&gt;/name</code>, a column with
 * <code>/application/securitymanager/database/tables/&lt;TABLE&gt;/columns/&lt;COLUMN&gt;</code>.
 * Without a setting, the standard name is used.
 */
public final class DBObjects
{
	/** the path of the table settings. */
	private static final String TABLES = "/application/securitymanager/database/tables/";
	
	/**
	 * No instances.
	 */
	private DBObjects()
	{
	}
	
	/**
	 * Gets the configured name of a table or view.
	 * 
	 * @param pConfig the application configuration, or <code>null</code>
	 * @param pTableName the standard name
	 * @return the configured name, or the standard name
	 */
	public static String getTableName(IConfiguration pConfig, String pTableName)
	{
		if (pConfig == null)
		{
			return pTableName;
		}
		
		// For example, table USERS is looked up at
		// /application/securitymanager/database/tables/USERS/name. The result is USERS when that
		// node is absent.
		return pConfig.getProperty(TABLES + pTableName + "/name", pTableName);
	}
	
	/**
	 * Gets the configured name of a column.
	 * 
	 * @param pConfig the application configuration, or <code>null</code>
	 * @param pTableName the standard table name
	 * @param pColumnName the standard column name
	 * @return the configured name, or the standard name
	 */
	public static String getColumnName(IConfiguration pConfig, String pTableName, String pColumnName)
	{
		if (pConfig == null)
		{
			return pColumnName;
		}
		
		// Column settings sit under the standard table name, not the renamed one. For example,
		// /application/securitymanager/database/tables/USERS/columns/PASSWORD.
		return pConfig.getProperty(TABLES + pTableName + "/columns/" + pColumnName, pColumnName);
	}
	
}	// DBObjects
