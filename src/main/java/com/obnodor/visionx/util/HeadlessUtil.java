package com.obnodor.visionx.util;

/**
 * Process-wide holder for server, database and directory settings. Each value stays null or 0
 * until its setter runs. The setters do no validation and no synchronization, so set values before
 * other threads read them.
 */
public final class HeadlessUtil
{

	/** contains the URL of the embedded server */
	private static String sEmbeddedServerURL = null;
	
	/** contains the URL of the SSL embedded server */
	private static String sEmbeddedSSLServerURL = null;
	
	/** contains the database data directory */
	private static String sDatabaseDataDirectory = null;
	
	/** contains the port number of the database */
	private static int sDatabasePort = 0;
	
	/** contains the port number of the embedded server */
	private static int sEmbeddedServerPort = 0;

	/** contains the port number of the SSL embedded server */
	private static int sEmbeddedSSLServerPort = 0;
	
	/** the XVN install directory */
	private static String sInstallDirectory = null;
	
	/** the Install/conf directory */
	private static String sConfDirectory = null;
	
	/**
	 * Sets the embedded server URL.
	 * @param pURL the embedded server URL
	 */
	public static void setEmbeddedServerURL(String pURL)
	{
		sEmbeddedServerURL = pURL;
	}

	/**
	 * Gets the embedded server URL
	 * @return the embedded server URL
	 */
	public static String getEmbeddedServerURL()
	{
		// Returns null until setEmbeddedServerURL has been called.
		return sEmbeddedServerURL;
	}
	
	/**
	 * Sets the SSL embedded server URL.
	 * @param pURL the SSL embedded server URL
	 */
	public static void setEmbeddedSSLServerURL(String pURL)
	{
		sEmbeddedSSLServerURL = pURL;
	}

	/**
	 * Gets the SSL embedded server URL
	 * @return the SSL embedded server URL
	 */
	public static String getEmbeddedSSLServerURL()
	{
		return sEmbeddedSSLServerURL;
	}
	
	/**
	 * Gets the database data directory
	 * @return the database data directory
	 */
	public static String getDatabaseDataDirectory()
	{
		return sDatabaseDataDirectory;
	}

	/**
	 * @param pDatabaseDataDirectory the database data directory to set
	 */
	public static void setDatabaseDataDirectory(String pDatabaseDataDirectory)
	{
		sDatabaseDataDirectory = pDatabaseDataDirectory;
	}

	/**
	 * @param pDatabasePort the database port to set
	 */
	public static void setDatabasePort(int pDatabasePort)
	{
		sDatabasePort = pDatabasePort;
	}

	/**
	 * Gets the database port
	 * @return the database port
	 */
	public static int getDatabasePort()
	{
		// Returns 0 until a port is set. The setter accepts any int, so no range is enforced here.
		return sDatabasePort;
	}

	/**
	 * @param pEmbeddedServerPort the embedded server port to set
	 */
	public static void setEmbeddedServerPort(int pEmbeddedServerPort)
	{
		sEmbeddedServerPort = pEmbeddedServerPort;
	}

	/**
	 * Gets the embedded server port
	 * @return the embedded server port
	 */
	public static int getEmbeddedServerPort()
	{
		return sEmbeddedServerPort;
	}
	
	/**
	 * @param pEmbeddedSSLServerPort the SSL embedded server port to set
	 */
	public static void setEmbeddedSSLServerPort(int pEmbeddedSSLServerPort)
	{
		sEmbeddedSSLServerPort = pEmbeddedSSLServerPort;
	}

	/**
	 * Gets the SSL embedded server port
	 * @return the SSL embedded server port
	 */
	public static int getEmbeddedSSLServerPort()
	{
		return sEmbeddedSSLServerPort;
	}
	
	/**
	 * Gets the install directory path
	 * @return the install directory path
	 */
	public static String getInstallDirectory()
	{
		return sInstallDirectory;
	}
	
	/**
	 * Sets the install directory path
	 * @param pInstallDirectory the install directory path
	 */
	public static void setInstallDirectory(String pInstallDirectory)
	{
		sInstallDirectory = pInstallDirectory;
	}
	
	/**
	 * Gets the XVN conf directory
	 * @return the XVN conf directory
	 */
	public static String getConfDirectory()
	{
		return sConfDirectory;
	}
	
	/**
	 * Sets the XVN conf directory
	 * @param pConfDirectory the XVN conf directory
	 */
	public static void setConfDirectory(String pConfDirectory)
	{
		sConfDirectory = pConfDirectory;
	}
	
	/**
	 * The class has only static members, so it is never instantiated.
	 */
	private HeadlessUtil()
	{
	}
}
