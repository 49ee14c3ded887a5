/*
 * Holds the four values a DBAccess needs to connect. They are set once in the constructor and only
 * read afterwards through the getters. toString shows the user and URL only.
 */
package com.obnodor.rad.persist.jdbc;

/**
 * The <code>DBCredentials</code> are what a {@link DBAccess} needs to connect: the JDBC driver class, the
 * JDBC URL, user name and password.
 */
public class DBCredentials
{
	/** the driver class name. */
	private String driver;

	/** the JDBC URL. */
	private String url;

	/** the user name. */
	private String userName;

	/** the password. */
	private String password;

	/**
	 * Creates <code>DBCredentials</code>.
	 * 
	 * @param pDriver the driver class name, or <code>null</code> to find it by the URL
	 * @param pUrl the JDBC URL
	 * @param pUserName the user name
	 * @param pPassword the password
	 */
	public DBCredentials(String pDriver, String pUrl, String pUserName, String pPassword)
	{
		driver = pDriver;
		url = pUrl;
		userName = pUserName;
		password = pPassword;
	}

	/**
	 * Gets the driver class name.
	 * 
	 * @return the driver class name, or <code>null</code>
	 */
	public String getDriver()
	{
		return driver;
	}

	/**
	 * Gets the JDBC URL.
	 * 
	 * @return the URL
	 */
	public String getUrl()
	{
		return url;
	}

	/**
	 * Gets the user name.
	 * 
	 * @return the user name
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * Gets the password.
	 * 
	 * @return the password
	 */
	public String getPassword()
	{
		return password;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// The password is left out of the text; a null user name or URL shows as "null", for
		// example "null@jdbc:…".
		return userName + "@" + url;
	}
}
