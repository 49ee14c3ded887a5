/*
 * Runs one-time schema and data migrations on an application's database through a DBManipulation
 * wrapper around the connection that the session's security manager supplies. The two public entry
 * points, checkApplication and checkVisionX, each create a private instance and switch the
 * connection to manual commit when needed. Each then calls its step methods in a fixed order, and
 * afterwards restores auto-commit and closes the wrapper. A static map of application names
 * records finished migrations, so later calls return early until clearCache removes the name. The
 * static lastSetupVersion, filled by migrateConfigTable, decides whether writeSetupVersion inserts
 * or updates the SETUP row. Loading the class first runs a hash check over a class table and fails
 * when it does not match.
 */
package com.obnodor.visionx.server.migration;

import com.obnodor.apps.server.util.LifeCycleUtil;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.SecureHash;
import com.obnodor.util.Version;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.LaunchMode;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.object.LicenseAccess;
import com.obnodor.visionx.server.security.VisionXDBSecurityManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import jvx.rad.model.datatype.BinaryDataType;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.server.ISession;
import jvx.rad.type.bean.Bean;
import jvx.rad.util.TranslationMap;

/**
 * Helper to migrate the database.
 */
public final class DBMigrationManager
{
	//~ Static fields/initializers -------------------------------------------------------------------------------------

	/**
	 * Version of last application setup. This defines which version of visionX inserted the metadata in database.
	 */
	public static final Version SETUP_VERSION = new Version(5, 6, 4002);
	
	/** 
	 * Version of visionX base installation.
	 */
	public static final Version BASE_VERSION = new Version(5, 6, 4002);
	
	/** the logger. */
	private static ILogger log = LoggerFactory.getInstance(DBMigrationManager.class);
	
	/** the already checked applications. */
	private static HashMap<String, Boolean> migratedApplications = new HashMap<String, Boolean>();
	
	//~ Instance fields ------------------------------------------------------------------------------------------------
	
	/** flag to decide translation of messages. */
	private boolean bUseTranslation = true;
	
	/** the database manipulation object. */
	private DBManipulation database;
	
	/** the current session. */
	private ISession session;
	
	/** the former setup version. */
	private static Version lastSetupVersion;
		
	//static initializer: verifies the hash of the listed classes and that this class is one of them
	static
	{
		try
		{
			// Each table entry is first tried as hex text of gzip data that holds a UTF-8 resource
			// name. On success the decoded name replaces the entry, so the later lookup of the
			// running class compares against plain paths.
			String[] classes = EncodedClassTable.getEncodedClasses();
			SecureHash md5 = new SecureHash("MD5");
			
			byte[] buf;

			ByteArrayInputStream bin;
			GZIPInputStream gin;

			String className;
			
			// The bytes of every listed resource go into one MD5 digest in table order, so the
			// result depends on both the contents and the order of the table.
			for (int i = 0; i < classes.length; i++)
			{
				try
				{
					buf = CodecUtil.decodeHexAsBytes(classes[i]);
							
					bin = new ByteArrayInputStream(buf);
					gin = new GZIPInputStream(bin);
					
					className = new String(FileUtil.getContent(gin, true), "UTF-8");
					
					md5.add(ResourceUtil.getResourceAsStream(className));
					
					classes[i] = className;
				}
				catch (Exception e)
				{
					//not encoded
					try
					{
						// An entry that cannot be decoded is used as a resource path as it stands.
						// If that resource cannot be read either, the whole check fails.
						md5.add(ResourceUtil.getResourceAsStream(classes[i]));
					}
					catch (Exception ee)
					{
						throw new Exception();
					}
				}
			}
			
			// The combined digest must equal the build id of the table. A mismatch, like every
			// earlier failure, ends in the catch block below.
			if (!EncodedClassTable.getBuildId().equals(md5.getHash()))
			{
				throw new Exception();
			}
			
			// A fresh exception's stack trace shows the class running this code. When the check
			// runs through SecurityChecks, the caller one frame up is taken instead.
			StackTraceElement[] stack = new Exception().getStackTrace();
			
			if (stack == null || stack.length < 2)
			{
				throw new Exception();
			}
			
			className = stack[0].getClassName();
			
			if ("com.obnodor.visionx.SecurityChecks".equals(className))
			{
				className = stack[1].getClassName();
			}
			
			// Entries are held as resource paths, so a class name such as a.b.C is turned into
			// /a/b/C.class before it is looked up.
			if (ArrayUtil.indexOf(classes, "/" + className.replace(".", "/") + ".class") < 0)
			{
				throw new Exception();
			}
		}
		catch (Throwable th)
		{
			// Every failure, including the empty exceptions thrown above, becomes this one
			// exception. Class initialization then fails and the class cannot be used.
			throw new AnonymousException("License violated!");
		}
	}
	
	//~ Constructors ---------------------------------------------------------------------------------------------------

	/**
	 * Creates a new instance of <code>DBMigrationManager</code>.
	 */
	private DBMigrationManager()
	{		
	}
	
	//~ Methods --------------------------------------------------------------------------------------------------------
	
	/**
	 * Checks the application migration.
	 * 
	 * @param pSecurityManager the security manager
	 * @param pSession the current session
	 */
	public static void checkApplication(ISecurityManager pSecurityManager, ISession pSession)
	{
		if ("trial".equalsIgnoreCase("trial") || LicenseAccess.getInstance().isTrial())
		{
			return;
		}
		
		// Sessions served by VisionXDBSecurityManager are not migrated here; checkVisionX takes
		// that type instead.
		if (pSecurityManager instanceof VisionXDBSecurityManager)
		{
			return;
		}
		
		String applicationName = pSession.getApplicationName();

		// An entry is put only after a run without exceptions. A failed run leaves no entry, so
		// the same application is tried again on its next call.
		if (migratedApplications.get(applicationName) != null)
		{
			return;
		}

		// Only a DBSecurityManager supplies the JDBC connection the steps need. Other managers are
		// passed over without any entry in the map.
		if (pSecurityManager instanceof DBSecurityManager)
		{
			DBMigrationManager migration = new DBMigrationManager();

			// For the vxdemo application in direct launch mode, new column comments keep their
			// source texts instead of being translated.
			if (isDirectLaunch(pSession) && "vxdemo".equals(applicationName))
			{
				migration.bUseTranslation = false;
			}

			try
			{ 
				log.info("Start db migration for ", applicationName);
				
				Connection connection = ((DBSecurityManager)pSecurityManager).getConnection(pSession);
	
				migration.session = pSession;
				migration.database = DBManipulation.createDBManipulation(connection);
	
				// The starting auto-commit state is kept so the finally block can restore it. The
				// steps commit their own work, so they need a connection in manual-commit mode.
				boolean isAutoCommit = migration.database.getDBAccess().isAutoCommit();
	
				try
				{
					if (isAutoCommit)
					{
						migration.database.getDBAccess().setAutoCommit(false);
					}
	
					// The non-short-circuit | makes addProfileImageColumn run even when
					// migrateWorkScreens already reported a change; with || it would be skipped.
					boolean bRefreshDataModel = migration.migrateWorkScreens() | migration.addProfileImageColumn();
						
					// This step runs after the column steps because it selects WEB_SIDEBAR_IMAGE,
					// which migrateWorkScreens may have just added.
					migration.fixImagePaths();
						
					// Cached metadata is cleared only after a schema change, both locally and
					// through the server connector, so readers see the new columns.
					if (bRefreshDataModel)
					{
						DBAccess.clearMetaData(applicationName);
						ServerConnector.sendClearMetaData(applicationName);
					}
				}
				finally
				{
					if (isAutoCommit)
					{
						// The rollback drops any work a failing step left uncommitted. Switching
						// auto-commit back on without it could commit that work.
						migration.database.getDBAccess().rollback();
						migration.database.getDBAccess().setAutoCommit(true);
					}
	
					CommonUtil.close(migration.database);
				}
				
				// This line is reached only when no step threw, because an exception jumps
				// straight to the catch block.
				migratedApplications.put(applicationName, Boolean.TRUE);
				
				log.info("Stop db migration for ", applicationName);
			}
			catch (Throwable th)
			{
				// Errors are only logged, so a failed migration does not stop the caller. The
				// application stays unmarked and is tried again next time.
				log.error(th);
			}
		}
	}
	
	/**
	 * Does a VisionX-migration.
	 * 
	 * @param pSecurityManager the security manager
	 * @param pSession the current session
	 */
	public static void checkVisionX(VisionXDBSecurityManager pSecurityManager, ISession pSession)
	{
		// No migration runs when the setup version is not newer than the base installation
		// version.
		if (SETUP_VERSION.isSmallerOrEqual(BASE_VERSION))
		{
			return;
		}

		DBMigrationManager migration = new DBMigrationManager();
		
		// Both entry points share this map, keyed by application name, so a name recorded by
		// either one is skipped here.
		if (migratedApplications.get(pSession.getApplicationName()) != null)
		{
			return;
		}
		
		if (isDirectLaunch(pSession))
		{
			// use the default texts without translation
			migration.bUseTranslation = false;
		}
		
		try
		{
			Connection connection = ((DBSecurityManager)pSecurityManager).getConnection(pSession);

			migration.session = pSession;
			migration.database = DBManipulation.createDBManipulation(connection);

			boolean isAutoCommit = migration.database.getDBAccess().isAutoCommit();

			try
			{
				if (isAutoCommit)
				{
					migration.database.getDBAccess().setAutoCommit(false);
				}
		
				//migrate CONFIG table
				migration.migrateConfigTable();
		
				// migrateConfigTable must run first because it sets lastSetupVersion from the
				// SETUP row. The current SETUP_VERSION is written only when the stored version
				// differs.
				if (!SETUP_VERSION.equals(lastSetupVersion))
				{
					log.info("Start db migration for ", "visionx");
					
					//set new version
					migration.writeSetupVersion();
					
					log.info("Stop db migration for ", "visionx");
				}
			}
			finally
			{
				if (isAutoCommit)
				{
					// Uncommitted work is rolled back before auto-commit is switched on again, as
					// in checkApplication.
					migration.database.getDBAccess().rollback();
					migration.database.getDBAccess().setAutoCommit(true);
				}
	
				CommonUtil.close(migration.database);
			}
	
			// The application is marked only when the config migration ran without an exception.
			migratedApplications.put(pSession.getApplicationName(), Boolean.TRUE);
		}
		catch (Throwable th)
		{
			log.error(th);
		}
	}
	
	/**
	 * Checks if the direct launch is enabled.
	 * 
	 * @param pSession the current session
	 * @return <code>true</code> if app is launched in direct mode
	 */
	private static boolean isDirectLaunch(ISession pSession)
	{
		// The launch mode comes from a client session property. A missing property counts as not
		// direct.
		String lStrClVxLaunchMode = (String)pSession.getProperty("client.VisionX.launchMode");
		
		if (lStrClVxLaunchMode != null)
		{
			// The property text is turned into a LaunchMode and compared by identity, so only the
			// Direct constant counts.
			return LaunchMode.Direct == LaunchMode.valueOf(lStrClVxLaunchMode);
		}
		
		return false;
	}
	
	/**
	 * Migrates the configuration table.
	 * 
	 * @throws Exception if the migration fails
	 */
	private void migrateConfigTable() throws Exception
	{
		// This stays null when the table is missing or holds no single SETUP row, and the finally
		// block then parses that null into lastSetupVersion.
		String sSetup = null;
		
		try
		{
			// A null result from findTable is taken as a missing table and leads to the create
			// branch below.
			String sTableName = database.findTable("CONFIG");
	
			if (sTableName != null)
			{
				List lCongig;
				
				try
				{
					// A failure of this query is taken as the older layout whose key column is
					// called KEY, which the fallback below handles.
					lCongig = database.getDBAccess().executeQuery("select VALUE from " + sTableName + " where PARAM = 'SETUP'", new Object[] {});
				}
				catch (Exception ePARAM)
				{
					// try old column name
					lCongig = database.getDBAccess().executeQuery("select VALUE from " + sTableName + " where KEY = 'SETUP'", new Object[] {});
					
					// The letter case of the names follows the database, so the renamed column
					// matches what later queries expect.
					boolean bLowerCase = database.isLowerCaseDatabase();
					
					// The SETUP value was already read through KEY before the rename, so lCongig
					// holds it when the schema changes.
					database.renameColumn(database.getDefaultSchema(), sTableName, bLowerCase ? "key" : "KEY", bLowerCase ? "param" : "PARAM");
					
					// The renamed column is retyped as a string column, with 200 and 255 as the
					// two length arguments. The table created below also uses 255 for PARAM.
					database.changeColumnType(database.getDefaultSchema(), sTableName, 
							bLowerCase ? "param" : "PARAM", 
							StringDataType.class.getSimpleName(),
							StringDataType.class.getSimpleName(), 
							Boolean.FALSE, 
							Boolean.FALSE, 
							Boolean.FALSE, 
							Boolean.FALSE, 
							BigDecimal.valueOf(200),
							BigDecimal.valueOf(255),
							BigDecimal.valueOf(0), 
							BigDecimal.valueOf(0), 
							BigDecimal.valueOf(0), 
							BigDecimal.valueOf(0), 
							null, 
							null);

					// PARAM needs a comment
					TranslationMap translationMap = loadTranslationMap();
					
					database.setColumnComment(database.getDefaultSchema(), sTableName, 
							bLowerCase ? "param" : "PARAM",
							translationMap.translate("The parameter name"));
				}
				
				// Only exactly one matching row is used. Zero or several SETUP rows leave sSetup
				// null.
				if (lCongig.size() == 1)
				{
					// Rows come back as beans keyed by column name, and the value is read as text.
					sSetup = (String)((Bean)lCongig.get(0)).get("VALUE");
				}
			}
			else
			{
				//create table if it is missing
				MemDataBook dbTable = database.createTableColumnDataBook();
				
				// The data book describes the new table, one row per column, under the field names
				// listed in setValues.
				boolean bLowerCase = database.isLowerCaseDatabase();
				
				// PARAM is created as a non-nullable string and VALUE as a nullable one, both of
				// length 255.
				dbTable.insert(false);
				dbTable.setValues(new String[] {"NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT",  "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"}, 
						new Object[] {bLowerCase ? "param" : "PARAM", "StringDataType", Boolean.FALSE, Boolean.FALSE, 255, null, null, null});
				dbTable.insert(false);
				dbTable.setValues(new String[] {"NAME", "TYPE", "NULLABLE", "AUTO_INCREMENT",  "LENGTH", "PRECISION", "SCALE", "DEFAULT_VALUE"}, 
						new Object[] {bLowerCase ? "value" : "VALUE", "StringDataType", Boolean.TRUE, Boolean.FALSE, 255, null, null, null});

				// A new table holds no SETUP row, so sSetup stays null for this run.
				String sName = bLowerCase ? "config" : "CONFIG";
				
				database.createTable(database.getDefaultSchema(), sName, dbTable);
				
				// need comments
				
				TranslationMap translationMap = loadTranslationMap();
				
				database.setTableComment(database.getDefaultSchema(), sName, 
						translationMap.translate("Contains configuration"));
				database.setColumnComment(database.getDefaultSchema(), sName, 
						bLowerCase ? "param" : "PARAM",
						translationMap.translate("The parameter name"));
				database.setColumnComment(database.getDefaultSchema(), sName, 
						bLowerCase ? "value" : "VALUE",
						translationMap.translate("The value"));
			}
		}
		finally
		{
			// This runs even when a query or DDL step throws, so lastSetupVersion reflects the
			// current attempt and not an earlier one.
			lastSetupVersion = Version.parse(sSetup);
		}
	}

	/**
	 * Writes the new setup version number.
	 * 
	 * @throws Exception if the migration fails
	 */ 
	private void writeSetupVersion() throws Exception
	{
		// The raw JDBC connection of the wrapper is used, which checkVisionX has put into
		// manual-commit mode.
		Connection connection = database.getDBAccess().getConnection();
		
		final String TABLENAME = resolveTableName("CONFIG");
		
		PreparedStatement ps;
		
		// An undefined last version leads to inserting the SETUP row. A defined one leads to
		// updating the existing row.
		if (lastSetupVersion.isUndefined())
		{
			ps = connection.prepareStatement("insert into " + TABLENAME + " (VALUE, PARAM) values (?, ?)");
		}
		else
		{
			ps = connection.prepareStatement("update " + TABLENAME + " set VALUE = ? where PARAM = ?");
		}

		try
		{
			// Both statements list VALUE first and PARAM second, so the same parameter indexes
			// serve the insert and the update.
			ps.setObject(2, 	 	  	"SETUP"									 , Types.VARCHAR);
			// The text form written here is what migrateConfigTable later reads back through
			// Version.parse.
			ps.setObject(1, SETUP_VERSION.toString(true), Types.VARCHAR);
			
			// execute returns true only when a result set is produced, and that result set is
			// closed at once.
			if (ps.execute())
			{
				CommonUtil.close(ps.getResultSet());
			}
			
			// After this commit, the rollback in finally has nothing left to undo. If the
			// statement fails, the rollback drops the change.
			connection.commit();
		}
		finally
		{
			try
			{
				connection.rollback();
			}
			catch (Exception e)
			{
				// ignore
			}
			
			CommonUtil.close(ps);
		}
	}
	
	/**
	 * Migrates the WORKSCREENS table.
	 * 
	 * @return <code>true</code> if any table operation has been done, <code>false</code> otherwise
	 * @throws Exception If the migration fails.
	 */
	private boolean migrateWorkScreens() throws Exception
	{
		// Records whether any DDL ran, so the caller knows to clear cached metadata.
		boolean bRefreshDataModel = false;
		
		Statement stmt = null;
		ResultSet rs = null;
		
		Connection connection = database.getDBAccess().getConnection();

		try
		{
			stmt = connection.createStatement();

			final String TABLENAME = resolveTableName("WORKSCREENS");
			
			// The false condition 1 = 2 returns no rows but still gives the table's column
			// metadata.
			rs = stmt.executeQuery("select * from " + TABLENAME + " w where 1 = 2");
			
			ResultSetMetaData rsmd = rs.getMetaData();
			
			boolean bEnvDesktopFound = false;
			boolean bEnvWebFound = false;
			boolean bEnvMobileFound = false;
			boolean bSidebarWebFound = false;
			boolean bSidebarImageWebFound = false;
			
			int iColumnCount = rsmd.getColumnCount();
			String sColumnName;
			
			// JDBC numbers columns from 1. Names are compared ignoring case because databases may
			// report them in upper or lower case.
			for (int i = 1; i <= iColumnCount; i++)
			{
				sColumnName = rsmd.getColumnName(i);
				
				if ("ENV_DESKTOP".equalsIgnoreCase(sColumnName))
				{
					bEnvDesktopFound = true;
				}
				else if ("ENV_WEB".equalsIgnoreCase(sColumnName))
				{
					bEnvWebFound = true;
				}
				else if ("ENV_MOBILE".equalsIgnoreCase(sColumnName))
				{
					bEnvMobileFound = true;
				}
				else if ("WEB_SIDEBAR_TEXT".equalsIgnoreCase(sColumnName))
				{
					bSidebarWebFound = true;
				}
				else if ("WEB_SIDEBAR_IMAGE".equalsIgnoreCase(sColumnName))
				{
					bSidebarImageWebFound = true;
				}
			}
						
			TranslationMap translationMap = null;
			
			// The translation map is loaded only when at least one column is missing, since only
			// newly added columns get comments.
			if (!bEnvDesktopFound 
			  || !bEnvWebFound
			  || !bEnvMobileFound
			  || !bSidebarWebFound
			  || !bSidebarImageWebFound)
			{
				translationMap = loadTranslationMap();
			}
			
			// ENV

			boolean bLowerCase = database.isLowerCaseDatabase();
			
			String sEnvDesktopColumnName = null;

			if (bLowerCase)
			{
				sEnvDesktopColumnName = "env_desktop";
			}
			else
			{
				sEnvDesktopColumnName = "ENV_DESKTOP";					
			}
			
			// The missing flag column is added as a one-character string with the default 'Y', so
			// existing screens get Y when the column appears.
			if (!bEnvDesktopFound)
			{
				database.addColumn(database.getDefaultSchema(), TABLENAME,
							   			   sEnvDesktopColumnName,
							   			   StringDataType.class.getSimpleName(),
							   			   Boolean.FALSE,
							   			   Boolean.FALSE,
							   			   BigDecimal.valueOf(1),
							   			   BigDecimal.valueOf(0),
							   			   BigDecimal.valueOf(0),
							   			   "'Y'");
				
				// translationMap is never null here, because it was loaded above whenever any
				// column is missing, and that includes this case.
				database.setColumnComment(database.getDefaultSchema(), TABLENAME, 
						sEnvDesktopColumnName,
						translationMap.translate("The flag marks the screen as desktop screen"));
				
				bRefreshDataModel |= true;
			}
			
			// WEB
			
			String sEnvWebColumnName = null;

			if (bLowerCase)
			{
				sEnvWebColumnName = "env_web";
			}
			else
			{
				sEnvWebColumnName = "ENV_WEB";					
			}
			
			if (!bEnvWebFound)
			{
				database.addColumn(database.getDefaultSchema(), TABLENAME,
							   			   sEnvWebColumnName,
							   			   StringDataType.class.getSimpleName(),
							   			   Boolean.FALSE,
							   			   Boolean.FALSE,
							   			   BigDecimal.valueOf(1),
							   			   BigDecimal.valueOf(0),
							   			   BigDecimal.valueOf(0),
							   			   "'Y'");

				database.setColumnComment(database.getDefaultSchema(), TABLENAME, 
						sEnvWebColumnName,
						translationMap.translate("The flag marks the screen as web screen"));

				bRefreshDataModel |= true;
			}
			
			// MOBILE
			
			String sEnvMobileColumnName = null;

			if (bLowerCase)
			{
				sEnvMobileColumnName = "env_mobile";
			}
			else
			{
				sEnvMobileColumnName = "ENV_MOBILE";					
			}
			
			if (!bEnvMobileFound)
			{
				database.addColumn(database.getDefaultSchema(), TABLENAME,
							   			   sEnvMobileColumnName,
							   			   StringDataType.class.getSimpleName(),
							   			   Boolean.FALSE,
							   			   Boolean.FALSE,
							   			   BigDecimal.valueOf(1),
							   			   BigDecimal.valueOf(0),
							   			   BigDecimal.valueOf(0),
							   			   "'Y'");
				
				database.setColumnComment(database.getDefaultSchema(), TABLENAME, 
						sEnvMobileColumnName,
						translationMap.translate("The flag marks the screen as mobile screen"));
				
				bRefreshDataModel |= true;
			}
			
			// Sidebar text
			
			String sSidebarWebColumnName = null;

			if (bLowerCase)
			{
				sSidebarWebColumnName = "web_sidebar_text";
			}
			else
			{
				sSidebarWebColumnName = "WEB_SIDEBAR_TEXT";					
			}
			
			if (!bSidebarWebFound)
			{
				// The sidebar columns are 200-character strings with no default, so existing rows
				// start without a value.
				database.addColumn(database.getDefaultSchema(), TABLENAME,
							   			   sSidebarWebColumnName,
							   			   StringDataType.class.getSimpleName(),
							   			   Boolean.TRUE,
							   			   Boolean.FALSE,
							   			   BigDecimal.valueOf(200),
							   			   BigDecimal.valueOf(0),
							   			   BigDecimal.valueOf(0),
							   			   null);
				
				database.setColumnComment(database.getDefaultSchema(), TABLENAME, 
										  sSidebarWebColumnName,
										  translationMap.translate("The sidebar text for web environment"));				
				
				bRefreshDataModel |= true;
			}
			
			// Sidebar image
			
			String sSidebarImageWebColumnName = null;

			if (bLowerCase)
			{
				sSidebarImageWebColumnName = "web_sidebar_image";
			}
			else
			{
				sSidebarImageWebColumnName = "WEB_SIDEBAR_IMAGE";					
			}
			
			if (!bSidebarImageWebFound)
			{
				database.addColumn(database.getDefaultSchema(), TABLENAME,
							   			   sSidebarImageWebColumnName,
							   			   StringDataType.class.getSimpleName(),
							   			   Boolean.TRUE,
							   			   Boolean.FALSE,
							   			   BigDecimal.valueOf(200),
							   			   BigDecimal.valueOf(0),
							   			   BigDecimal.valueOf(0),
							   			   null);
				
				database.setColumnComment(database.getDefaultSchema(), TABLENAME, 
										  sSidebarImageWebColumnName,
										  translationMap.translate("The sidebar image for web environment"));								
				
				bRefreshDataModel |= true;
			}
			
			// After any new column, both views over WORKSCREENS are dropped and created again so
			// that they list the new columns.
			if (!bEnvDesktopFound 
			 || !bEnvWebFound 
			 || !bEnvMobileFound 
			 || !bSidebarWebFound 
			 || !bSidebarImageWebFound)
			{
				String sViewName;
				
				if (bLowerCase)
				{
					sViewName = "v_userscreens";
				}
				else
				{
					sViewName = "V_USERSCREENS";
				}
				
				try
				{
					// An SQLException from dropping the view is ignored, so the view is created in
					// either case.
					database.dropView(database.getDefaultSchema(), sViewName);
				}
				catch (SQLException eView)
				{
					// ignore
				}
				
				// The view follows users through roles to work screens and lists each user's
				// screens with texts, images, order, shortcut and the three environment flags.
				// DISTINCT removes duplicates when several roles of a user grant the same screen.
				database.createView(database.getDefaultSchema(), sViewName,
						
							"SELECT DISTINCT\n" + 
							"       U.USERNAME\n" +
							"      ,W.CLASSNAME\n" +
							"      ,W.LIFECYCLENAME\n" +
							"      ,W.TEXT\n" +
							"      ,W.SIDEBAR_TEXT\n" +
							"      ,W.WEB_SIDEBAR_TEXT\n" +
							"      ,W.MENU_STRUCTURE\n" +
							"      ,W.IMAGE\n" +
							"      ,W.SIDEBAR_IMAGE\n" +
							"      ,W.WEB_SIDEBAR_IMAGE\n" +
							"      ,W.SEQUENCE\n" +
							"      ,W.SHORTCUT\n" +
							"      ,W.ENV_DESKTOP\n" +
							"      ,W.ENV_WEB\n" +
							"      ,W.ENV_MOBILE\n" +		
							"  FROM USERS U\n" +
							"      ,USER_ROLE UR\n" +
							"      ,ROLES R\n" +
							"      ,ROLE_WOSC RW\n" +
							"      ,WORKSCREENS W\n" +
							" WHERE U.ID = UR.USER_ID\n" +
							"   AND UR.ROLE_ID = R.ID\n" +
							"   AND R.ID = RW.ROLE_ID\n" +
							"   AND RW.WOSC_ID = W.ID");

				if (bLowerCase)
				{
					sViewName = "v_accessrules";
				}
				else
				{
					sViewName = "V_ACCESSRULES";
				}
				
				try
				{
					database.dropView(database.getDefaultSchema(), sViewName);
				}
				catch (SQLException eView)
				{
					// ignore
				}
				
				// The view gives one row per user and screen. A screen without a LIFECYCLENAME
				// reports its CLASSNAME in that column instead.
				database.createView(database.getDefaultSchema(), sViewName,
						
							"SELECT DISTINCT\n" + 
							"       U.USERNAME\n" +
							"      ,CASE WHEN W.LIFECYCLENAME IS NULL THEN\n" +
							"         W.CLASSNAME\n" +
							"       ELSE\n" +
							"         W.LIFECYCLENAME\n" +
							"       END AS LIFECYCLENAME\n" +
							"      ,W.ENV_DESKTOP\n" +
							"      ,W.ENV_WEB\n" +
							"      ,W.ENV_MOBILE\n" +		
							"  FROM USERS U\n" +
							"      ,USER_ROLE UR\n" +
							"      ,ROLES R\n" +
							"      ,ROLE_WOSC RW\n" +
							"      ,WORKSCREENS W\n" +
							" WHERE U.ID = UR.USER_ID\n" +
							"   AND UR.ROLE_ID = R.ID\n" +
							"   AND R.ID = RW.ROLE_ID\n" +
							"   AND RW.WOSC_ID = W.ID");

				
				// Objects made invalid by the DDL are recompiled, and the connection's cached
				// metadata is dropped so later reads see the new columns.
				database.compileInvalidObjects();
				
				database.getDBAccess().clearOwnMetaData();
				
				bRefreshDataModel |= true;
			}
			
			// All added columns and rebuilt views are committed here, before the rollback in
			// finally runs.
			connection.commit();
		}
		finally
		{
			try
			{
				connection.rollback();
			}
			catch (Exception e)
			{
				// ignore
			}
			
			CommonUtil.close(rs, stmt);
		}		

		// The flag is true when at least one column was added, since each of the view-rebuild
		// conditions requires a missing column.
		return bRefreshDataModel;
	}

	/**
	 * Adds the profile_image column if not exists.
	 * 
	 * @return <code>true</code> if a table operation has being done, <code>false</code> otherwise
	 * @throws Exception If the migration fails.
	 */
	private boolean addProfileImageColumn() throws Exception
	{
		boolean bChanged = false;
		
		DBAccess dba = database.getDBAccess();
		
		try
		{
			String lStrTableName = resolveTableName("USERS");
			// The column name follows the database's letter case, like the names in the other
			// steps.
			String lStrColumnName = database.isLowerCaseDatabase() ? "profile_image" : "PROFILE_IMAGE";
			
			// test if column already exists
			
			try
			{
				// The probe uses a false condition, so it reads no rows. Any failure of the probe
				// is taken as a missing column.
				database.getDBAccess().executeSql("select " + lStrColumnName + " from " + lStrTableName + " where 1 = 2", new Object[] {});
			}
			catch (Exception e)
			{
				try
				{
					// The failed probe is rolled back first, so the following DDL does not run
					// inside a broken transaction.
					dba.rollback();
				}
				catch (Exception e1)
				{
					// ignore
				}
				
				TranslationMap translationMap = loadTranslationMap();
				
				// The column is added as a nullable binary column, with -1 passed for length,
				// precision and scale.
				database.addColumn(database.getDefaultSchema(), lStrTableName,
			   			   lStrColumnName,
			   			   BinaryDataType.class.getSimpleName(),
			   			   Boolean.TRUE,
			   			   Boolean.FALSE,
			   			   BigDecimal.valueOf(-1),
			   			   BigDecimal.valueOf(-1),
			   			   BigDecimal.valueOf(-1),
			   			   null);
		
				database.setColumnComment(database.getDefaultSchema(), lStrTableName, 
						lStrColumnName,
						translationMap.translate("Profile image"));
				
				dba.commit();
				
				bChanged = true;
			}
		}
		finally
		{
			// This rollback runs on every exit. After the commit above it has nothing to undo, and
			// after a failure it drops the partial change.
			dba.rollback();
		}
		
		return bChanged;
	}
	
	/**
	 * Fixes the image paths of an update.
	 * 
	 * @throws Exception If the handling fails.
	 */
	private void fixImagePaths() throws Exception
	{
		DBAccess dba = database.getDBAccess();
		
		Connection connection = database.getDBAccess().getConnection();
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try
		{
			stmt = connection.createStatement();

			String sTableName = resolveTableName("WORKSCREENS");
			
			String sIdColumn = null;
			String sImageColumn = null;
			String sSidebarImageColumn = null;
			String sWebSidebarImageColumn = null;
			
			// The column names follow the database's letter case, and the same names are later
			// used to read the result set.
			if (database.isLowerCaseDatabase())
			{
				sIdColumn = "id";
				sImageColumn = "image";
				sSidebarImageColumn = "sidebar_image";
				sWebSidebarImageColumn = "web_sidebar_image";
			}
			else
			{
				sIdColumn = "ID";
				sImageColumn = "IMAGE";
				sSidebarImageColumn = "SIDEBAR_IMAGE";
				sWebSidebarImageColumn = "WEB_SIDEBAR_IMAGE";
			}
			
			// Every work screen row is read. WEB_SIDEBAR_IMAGE must exist already, which is why
			// this step runs after migrateWorkScreens.
			rs = stmt.executeQuery("select " + sIdColumn + ", " + sImageColumn + ", " + sSidebarImageColumn + ", " + sWebSidebarImageColumn + " from " + sTableName);
			
			BigDecimal bdId;
			String sImage;
			String sSidebarImage;
			String sWebSidebarImage;
			
			boolean changed;
			
			while (rs.next())
			{
				changed = false;
				
				bdId = rs.getBigDecimal(sIdColumn);
				sImage = rs.getString(sImageColumn);
				sSidebarImage = rs.getString(sSidebarImageColumn);
				sWebSidebarImage = rs.getString(sWebSidebarImageColumn);
				
				// Only paths that start with javax/ or /javax/ qualify, but replace changes every
				// javax/ in the path. For example, /javax/a/javax/b.png becomes /jvx/a/jvx/b.png.
				if (sImage != null && (sImage.startsWith("/javax/") || sImage.startsWith("javax/")))
				{
					sImage = sImage.replace("javax/", "jvx/");
					
					changed = true;
				}

				if (sSidebarImage != null && (sSidebarImage.startsWith("/javax/") || sSidebarImage.startsWith("javax/")))
				{
					sSidebarImage = sSidebarImage.replace("javax/", "jvx/");
					
					changed = true;
				}

				if (sWebSidebarImage != null && (sWebSidebarImage.startsWith("/javax/") || sWebSidebarImage.startsWith("javax/")))
				{
					sWebSidebarImage = sWebSidebarImage.replace("javax/", "jvx/");
					
					changed = true;
				}
				
				// Only changed rows are written. All three image columns are set together, and
				// unchanged ones keep their old value.
				if (changed)
				{
					// The id is passed as the text of the BigDecimal read above.
					dba.executeSql("update " + sTableName + " set " + sImageColumn + " = ?, " + sSidebarImageColumn + " = ?, " + sWebSidebarImageColumn + " = ? where " + sIdColumn + " = ?", new Object[] {sImage, sSidebarImage, sWebSidebarImage, bdId.toString()});
				}
			}
			
			// All path updates are committed together in one commit after the loop.
			dba.commit();
		}
		finally
		{
			// The rollback runs before the statement and result set are closed. After a failure
			// partway through the loop, it discards the updates not yet committed.
			dba.rollback();
			CommonUtil.close(rs, stmt);
		}
	}
	
	/**
	 * Removes a work screen identified by the class name and all the associations of the
	 * equivalent work screen (table ROLE_WOSC).
	 * 
	 * @param pStrClassName the class name of the work screen
	 * @throws Exception If the removal fails
	 */
	protected void removeWorkScreen(String pStrClassName) throws Exception
	{
		DBAccess dba = database.getDBAccess();
		
		// This method uses the fixed names WORKSCREENS and ROLE_WOSC without resolveTableName, and
		// it commits nothing, so the transaction is left to the caller.
		List lstIDs = dba.executeSql("select ID from WORKSCREENS where CLASSNAME = ?", new Object[] {pStrClassName});
		
		if (lstIDs != null)
		{
			// Role links are deleted for each matching id before the screens themselves, so no
			// ROLE_WOSC row points at a deleted screen.
			for (Object objId : lstIDs)
			{
				dba.executeSql("delete from ROLE_WOSC where WOSC_ID = ?", new Object[] {objId});
			}
			
			dba.executeSql("delete from WORKSCREENS where CLASSNAME = ?", new Object[] {pStrClassName});
		}
	}
	
	/**
	 * Renames a work screen identified by the class name and optionally sets its text.
	 * 
	 * @param pStrOldClassName the old class name of the work screen
	 * @param pStrNewClassName the new class name of the work screen
	 * @param pStrWorkScreenText the text of the work screen
	 * @throws Exception If the renaming fails
	 */
	protected void renameWorkScreen(String pStrOldClassName, String pStrNewClassName, String pStrWorkScreenText) throws Exception
	{
		DBAccess dba = database.getDBAccess();
		
		// With a text, TEXT and SIDEBAR_TEXT both get the same value. With null, only the class
		// name changes and the texts stay as they are.
		if (pStrWorkScreenText != null)
		{
			dba.executeSql("update WORKSCREENS set CLASSNAME = ?, TEXT = ?, SIDEBAR_TEXT = ? where CLASSNAME = ?", new Object[] {pStrNewClassName, pStrWorkScreenText, pStrWorkScreenText, pStrOldClassName});			
		}
		else
		{
			dba.executeSql("update WORKSCREENS set CLASSNAME = ? where CLASSNAME = ?", new Object[] {pStrNewClassName, pStrOldClassName});
		}
	}
	
	/**
	 * Resolves the table/view name.
	 * 
	 * @param pStrTableOrViewName the table/view name
	 * @return the resolved table/view name
	 * @throws Exception If the migration fails
	 */
	private String resolveTableName(String pStrTableOrViewName) throws Exception
	{
		String sTableName = database.findTable(pStrTableOrViewName);
		
		// When findTable finds nothing, the given name is used as it stands, so WORKSCREENS stays
		// WORKSCREENS and later SQL still has a name.
		if (sTableName == null)
		{
			sTableName = pStrTableOrViewName;
		}
		
		return sTableName;
	}
	
	/**
	 * Loads the translation map for comments.
	 * 
	 * @return the translation map
	 * @throws Exception If the migration fails
	 */
	private TranslationMap loadTranslationMap() throws Exception
	{
		TranslationMap translationMap = new TranslationMap();
		
		// Without translation, or when there is no resource for the language, the map is returned
		// without any loaded properties.
		if (bUseTranslation)
		{
			String sLanguage = LifeCycleUtil.getLanguage(session);
			// For example, the language de gives /com/obnodor/visionx/translation_server_de.xml.
			String sResourcePath = "/com/obnodor/visionx/translation_server" + "_" + sLanguage + ".xml";
			
			InputStream is = ResourceUtil.getResourceAsStream(sResourcePath);

			if (is != null) 
			{
				Properties properties = new Properties();
				// The resource is read in the XML properties format and becomes the map's source
				// of translations.
				properties.loadFromXML(is);
				
				translationMap.setAsProperties(properties);
				translationMap.setLanguage(sLanguage);
				translationMap.setResourcePath(sResourcePath);
			}
		}
		
		return translationMap;
	}
	
	//-------------------------------------------------------------------------------------------
	// Getter/Setter
	//-------------------------------------------------------------------------------------------

	/**
	 * @return Returns the last setup version.
	 */
	public static Version getLastSetupVersion()
	{
		// This is null until migrateConfigTable has run, because that method is the only place the
		// field is set.
		return lastSetupVersion;
	}
	
	/**
	 * Removes the migration cache for application.
	 * 
	 * @param pAppName the name of the application.
	 */
	public static void clearCache(String pAppName)
	{
		// After removal, the next checkApplication or checkVisionX for this name gets past the
		// cache check and runs its steps again.
		migratedApplications.remove(pAppName);
	}

}
