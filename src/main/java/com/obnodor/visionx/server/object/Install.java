/*
 * Prepares the databases of a setup. testConnection opens the given account and lists its database
 * users. It refuses a new user name that is already taken, and a repository account whose default
 * schema already holds the repository's tables and views; otherwise it reports the user list and
 * an administrator flag. createVisionX may first create a user through the administrator's
 * connection, then builds the repository, records it in ADMIN_DATASOURCES and writes it,
 * encrypted, as the default data source of the visionx zone. createDemo does the same for the
 * vxdemo user and tables, and deleteDemo removes that application's directory; both configurations
 * go through the shared insert-or-update in setDataSource.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.type.FileUtil;
import com.obnodor.visionx.persist.DataSourceStorage;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.persist.db.PostgreSQLDBManipulation;

import java.io.File;
import java.util.List;

import jvx.rad.model.condition.Equals;
import jvx.rad.type.bean.Bean;
import jvx.rad.type.bean.IBean;

/**
 * The <code>Install</code> is the server object of the VisionX setup (life-cycle object
 * <code>Setup</code>): it tests the database connections that the setup wizard names, creates the
 * VisionX repository and writes its data source into the VisionX configuration, and creates or
 * deletes the demo application's database.
 */
public final class Install
{
	/** the name of the demo application. */
	private static final String DEMO_APPLICATION = "vxdemo";
	
	/** the name of the data source that the security manager uses. */
	private static final String DEFAULT_DATASOURCE = "default";
	
	/**
	 * Tests a database connection of the setup and tells whether its user may create database users.
	 * 
	 * @param pUrl the JDBC URL
	 * @param pUser the database user
	 * @param pPassword the password
	 * @param pNewUser the name of the user that the setup will create, or <code>null</code>
	 * @param pRepositoryUser <code>true</code> if the user will hold the VisionX repository itself
	 * @return a bean with <code>ISADMIN</code> (<code>Boolean</code>) and <code>USERS</code> (the
	 *         database users)
	 * @throws Exception if the connection fails, the new user exists already, or the repository user
	 *                   holds the VisionX repository already
	 */
	public Bean testConnection(String pUrl, String pUser, String pPassword, String pNewUser, 
			                   Boolean pRepositoryUser) throws Exception
	{
		// a fresh connection checks the password, the cached manipulation is found by URL and user only
		Database.testConnect(pUrl, pUser, pPassword);
		
		// The user list read from this manipulation feeds both the duplicate check below and the
		// USERS entry of the result.
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPassword);
		
		List<String> users = db.getUsers();
		
		// A null name means the wizard creates no user, so any existing user list is accepted.
		if (pNewUser != null)
		{
			for (String user : users)
			{
				// The match ignores case, so a new user "Demo" is rejected when "DEMO" is listed.
				if (pNewUser.equalsIgnoreCase(user))
				{
					throw new Exception("The user '" + pNewUser + "' exists already!");
				}
			}
		}
		
		// Boolean.TRUE.equals treats a null flag like false, so a missing flag skips the
		// repository check without an unboxing NullPointerException.
		if (Boolean.TRUE.equals(pRepositoryUser))
		{
			// the wizard tests the connection before it installs the licence that AppManager needs
			File xml = new File(Configuration.getApplicationZone("visionx").getDirectory(), "resources/db/visionx_ansi.xml");
			
			// The tables and views declared in the ANSI repository XML are looked up in the user's
			// default schema; if they are present there, the install is refused rather than run
			// over an existing repository.
			if (db.hasTablesAndViews(db.getDefaultSchema(), db.getTablesAndViewsFromXML(xml)))
			{
				throw new Exception("The user '" + pUser + "' holds a VisionX repository already!");
			}
		}
		
		Bean result = new Bean();
		// For any database other than PostgreSQL, isAdministrator returns true without querying,
		// so ISADMIN is only ever false for PostgreSQL.
		result.put("ISADMIN", Boolean.valueOf(isAdministrator(db)));
		result.put("USERS", users);
		
		return result;
	}
	
	/**
	 * Creates the VisionX repository and makes it the data source of the VisionX configuration and the
	 * VisionX default admin data source.
	 * 
	 * @param pAdminUrl the JDBC URL of the administrator
	 * @param pAdminUser the administrator
	 * @param pAdminPassword the administrator's password
	 * @param pUrl the JDBC URL of an existing repository user, or <code>null</code> for a new user
	 * @param pUser the repository user
	 * @param pPassword the repository user's password
	 * @param pNewUser <code>true</code> to create the repository user (and its schema) with the
	 *                 administrator's rights first
	 * @throws Exception if the user or the repository can't be created
	 */
	public void createVisionX(String pAdminUrl, String pAdminUser, String pAdminPassword, 
			                  String pUrl, String pUser, String pPassword, Boolean pNewUser) throws Exception
	{
		// For an existing user the given URL and user are used as they are; they are replaced only
		// when a new user is created.
		String url = pUrl;
		String user = pUser;
		
		if (Boolean.TRUE.equals(pNewUser))
		{
			// The URL and user name for the rest of the install are taken from the returned array
			// ([0] URL, [1] user), not from pUrl and pUser, which is why pUrl may be null in this
			// case.
			String[] urlAndUser = Database.createSchemaAndAdminUser(pAdminUrl, pAdminUser, pAdminPassword, pUser, pPassword);
			
			url = urlAndUser[0];
			user = urlAndUser[1];
		}
		
		// The insert below writes into ADMIN_DATASOURCES of this same database, so the repository
		// must be created before it.
		Database.createVisionXAnsi(url, user, pPassword);
		
		// the repository's database is the VisionX default data source, as DesktopLauncher makes its embedded database
		DBAccess dba = DBAccess.getDBAccess(url, user, pPassword);
		// The connection is opened with the repository user's own credentials, not the
		// administrator's.
		dba.open();
		
		try
		{
			// Parameters bind in order: NAME "VisionX", the repository URL, user and password, and
			// VISIONX flag "Y".
			dba.executeStatement("insert into ADMIN_DATASOURCES (NAME, URL, USERNAME, PASSWORD, VISIONX) values (?, ?, ?, ?, ?)", "VisionX", url, user, pPassword, "Y");
		}
		finally
		{
			// Closing in finally releases the connection even when the insert fails; the exception
			// then skips the configuration update below.
			dba.close();
		}
		
		// The visionx configuration is written last and encrypted, so a failure in any earlier
		// step leaves it unchanged.
		setDataSource(Configuration.getApplicationZone("visionx").getFile(), true, url, user, pPassword);
	}
	
	/**
	 * Creates the database user and the tables of the demo application and, if the demo application
	 * is installed, makes them its data source.
	 * 
	 * @param pAdminUrl the JDBC URL of the administrator
	 * @param pAdminUser the administrator
	 * @param pAdminPassword the administrator's password
	 * @param pUser the demo application's database user
	 * @param pPassword the password
	 * @throws Exception if the user or the tables can't be created
	 */
	public void createDemo(String pAdminUrl, String pAdminUser, String pAdminPassword, 
			               String pUser, String pPassword) throws Exception
	{
		// Unlike createVisionX the user is always created here, through createSchemaAndUser rather
		// than createSchemaAndAdminUser.
		String[] urlAndUser = Database.createSchemaAndUser(pAdminUrl, pAdminUser, pAdminPassword, pUser, pPassword);
		
		Database.createDemoAnsi(urlAndUser[0], urlAndUser[1], pPassword);
		
		// The demo's configuration is expected at <applications dir>/vxdemo/config.xml.
		File config = new File(Configuration.getApplicationsDir(), DEMO_APPLICATION + "/config.xml");
		
		// If the demo application is not installed, for example after deleteDemo, the user and
		// tables still exist but no configuration is written.
		if (config.exists())
		{
			// The demo's data source is written unencrypted (pEncrypt false).
			setDataSource(config, false, urlAndUser[0], urlAndUser[1], pPassword);
		}
	}
	
	/**
	 * Deletes the demo application from the installation.
	 */
	public void deleteDemo()
	{
		File demo = new File(Configuration.getApplicationsDir(), DEMO_APPLICATION);
		
		// A missing demo directory makes this a no-op.
		if (demo.exists())
		{
			FileUtil.delete(demo);
		}
	}
	
	/**
	 * Sets the data source of an application's security manager in its configuration.
	 * 
	 * @param pConfig the configuration file
	 * @param pEncrypt <code>true</code> to write the data sources encrypted
	 * @param pUrl the JDBC URL
	 * @param pUser the database user
	 * @param pPassword the password
	 * @throws Exception if the configuration can't be written
	 */
	private static void setDataSource(File pConfig, boolean pEncrypt, String pUrl, String pUser, String pPassword) throws Exception
	{
		// Encryption and the file are set before open(), so the storage opens on the given file
		// with the given encryption setting.
		DataSourceStorage storage = new DataSourceStorage();
		storage.setEncryptionEnabled(pEncrypt);
		storage.setConfigFile(pConfig);
		storage.open();
		
		try
		{
			// Only the entry named "default" is looked up; other data sources in the file are left
			// alone.
			IBean bean = storage.fetchBean(new Equals("NAME", DEFAULT_DATASOURCE));
			
			// No entry means a first install, so the entry is inserted; otherwise the existing
			// entry is updated, which makes repeated runs overwrite rather than duplicate it.
			boolean bNew = bean == null;
			
			if (bNew)
			{
				bean = new Bean();
				bean.put("NAME", DEFAULT_DATASOURCE);
				// SECURITYMANAGER is set only on a new entry; an existing entry keeps whatever
				// flag it already has.
				bean.put("SECURITYMANAGER", "Y");
			}
			
			// URL, user and password are overwritten in both the insert and the update case.
			bean.put("URL", pUrl);
			bean.put("USERNAME", pUser);
			bean.put("PASSWORD", pPassword);
			
			if (bNew)
			{
				storage.insert(bean);
			}
			else
			{
				storage.update(bean);
			}
		}
		finally
		{
			// Closing in finally also runs when insert or update fails.
			storage.close();
		}
	}
	
	/**
	 * Tells whether the user of a database connection may create database users and schemas.
	 * 
	 * @param pDatabase the database connection
	 * @return <code>true</code> if the user is an administrator
	 * @throws Exception if the rights can't be read
	 */
	private static boolean isAdministrator(DBManipulation pDatabase) throws Exception
	{
		// Only PostgreSQL rights are checked; every other manipulation type is reported as
		// administrator.
		if (pDatabase instanceof PostgreSQLDBManipulation)
		{
			// A role counts as administrator if it is superuser, or may both create roles and
			// create databases.
			List<Object> result = pDatabase.getDBAccess().executeSql(
					"select case when rolsuper or (rolcreaterole and rolcreatedb) then 'Y' else 'N' end from pg_roles where rolname = current_user");
			
			// The result must be exactly one row holding "Y"; no row for current_user yields
			// false.
			return result.size() == 1 && "Y".equals(result.get(0));
		}
		
		// other database systems report missing rights when the user is created
		return true;
	}
	
}	// Install
