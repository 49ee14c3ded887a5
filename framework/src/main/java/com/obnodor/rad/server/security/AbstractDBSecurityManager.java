/*
 * Resolves the security database from an application's configuration and keeps a single JDBC
 * connection for it. The connection is shared by every session and guarded by the instance lock.
 * getConnection(ISession) reuses the open connection while the session's URL equals the one it was
 * opened with. Otherwise it closes that connection and opens a new one, so sessions of
 * applications with different databases keep replacing each other's connection.
 */
package com.obnodor.rad.server.security;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.DBCredentials;

import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;

/**
 * The <code>AbstractDBSecurityManager</code> is the base of security managers that read users and
 * rules from a database. The database is configured with
 * <code>/application/securitymanager/database/</code> (<code>driver</code>, <code>url</code>,
 * <code>username</code>, <code>password</code>) or names a data source with
 * <code>/application/securitymanager/database/datasource</code>; without either, the data source
 * named <code>default</code> is the database. One JDBC connection is shared by the sessions until
 * {@link #release()}.
 */
public abstract class AbstractDBSecurityManager extends AbstractSecurityManager
{
	/** the shared connection. */
	private Connection connection;
	
	/** the url of the shared connection. */
	private String connectionUrl;
	
	/**
	 * Gets the credentials of the security manager's database.
	 * 
	 * @param pConfig the application configuration
	 * @return the credentials, or <code>null</code> if no database is configured
	 */
	public static DBCredentials getCredentials(IConfiguration pConfig)
	{
		if (pConfig == null)
		{
			return null;
		}
		
		String sDataSource = pConfig.getProperty("/application/securitymanager/database/datasource");
		
		// A data source name wins over the url settings. It is trimmed, and a blank name is
		// ignored.
		if (sDataSource != null && sDataSource.trim().length() > 0)
		{
			return DataSourceHandler.createDBCredentials(pConfig, sDataSource.trim());
		}
		
		String sUrl = pConfig.getProperty("/application/securitymanager/database/url");
		
		// Without a url, the data source "default" is tried. A SecurityException from that call
		// yields null; other exceptions propagate.
		if (sUrl == null)
		{
			try
			{
				return DataSourceHandler.createDBCredentials(pConfig, "default");
			}
			catch (SecurityException se)
			{
				return null;
			}
		}
		
		// The driver, username and password may each be null when unset.
		return new DBCredentials(pConfig.getProperty("/application/securitymanager/database/driver"), sUrl, 
				                 pConfig.getProperty("/application/securitymanager/database/username"), 
				                 pConfig.getProperty("/application/securitymanager/database/password"));
	}
	
	/**
	 * Gets the shared connection, if it is open.
	 * 
	 * @return the connection, or <code>null</code> if not open
	 */
	public synchronized Connection getConnection()
	{
		try
		{
			// A closed connection is forgotten, and so is one whose isClosed check throws.
			if (connection != null && connection.isClosed())
			{
				connection = null;
			}
		}
		catch (SQLException se)
		{
			connection = null;
		}
		
		return connection;
	}
	
	/**
	 * Gets the shared connection to the database of a session's application, and opens it if needed.
	 * 
	 * @param pSession the session
	 * @return the connection
	 * @throws Exception if it can not be opened
	 */
	public synchronized Connection getConnection(ISession pSession) throws Exception
	{
		DBCredentials cred = getCredentials(pSession.getConfig());
		
		if (cred == null)
		{
			throw new SecurityException("No database configured for the security manager of '" + pSession.getApplicationName() + "'!");
		}
		
		Connection con = getConnection();
		
		// Reuse depends on the URL alone; the user name and password are not compared.
		if (con != null && cred.getUrl().equals(connectionUrl))
		{
			return con;
		}
		
		// The old connection is closed first, so if opening fails below, no connection is held.
		release();
		
		// without a configured driver, the driver of the URL's access (loaded here, so that a driver in a web
		// application's libraries is registered)
		String sDriver = cred.getDriver() != null && cred.getDriver().trim().length() > 0 ? cred.getDriver().trim() 
		                                                                                  : DBAccess.getDBAccess(cred.getUrl()).getDriver();
		
		// With no driver name, nothing is loaded explicitly and DriverManager uses the drivers
		// already registered.
		if (sDriver != null)
		{
			Class.forName(sDriver);
		}
		
		connection = DriverManager.getConnection(cred.getUrl(), cred.getUserName(), cred.getPassword());
		// The URL is recorded only after the connection has opened.
		connectionUrl = cred.getUrl();
		
		return connection;
	}
	
	/**
	 * Closes the shared connection.
	 */
	@Override
	public synchronized void release()
	{
		if (connection != null)
		{
			try
			{
				connection.close();
			}
			catch (SQLException se)
			{
				//closed anyway
			}
			
			// Reset even if close threw, so a new connection is opened next time.
			connection = null;
			connectionUrl = null;
		}
	}
	
}	// AbstractDBSecurityManager
