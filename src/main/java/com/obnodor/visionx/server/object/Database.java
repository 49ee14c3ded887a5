/*
 * Database-related server operations, each working through a DBManipulation obtained from a URL,
 * user name and password. They create users and schemas, build the ProjX, VisionX and demo
 * databases from structure XML and data dumps, and inspect schemas, keys and references. They also
 * drop schemas or all tables, copy column values between tables with generated SQL, and report
 * whether certain JDBC drivers are installed. The constructor runs the same build and caller
 * verification as Administration before an instance exists. The static logger is shared by every
 * method that logs.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.apps.server.util.LifeCycleUtil;
import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.persist.jdbc.Key;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.rad.server.Server;
import com.obnodor.rad.server.config.Configuration;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.SecureHash;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CodecUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.AnonymousException;
import com.obnodor.visionx.EncodedClassTable;
import com.obnodor.visionx.ImportException;
import com.obnodor.visionx.persist.UserStorage;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.server.security.tunnel.TunnelProvider;
import com.obnodor.visionx.util.SharedUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jvx.rad.type.bean.IBean;

/**
 * The <code>Database</code> is the OBJECT implementation of database related methods.
 * 
 * @serial include
 */
public final class Database extends BaseDatabase
{
	
	/** the {@link ILogger}. */
	protected static ILogger logger = LoggerFactory.getInstance(Database.class);
	
	/**
	 * Default constructor.
	 */
	public Database()
    {
		// The same verification as Administration: the entries are hashed after decoding, the hash
		// is compared with the build id, and the constructing class must be listed. Any failure
		// becomes an AnonymousException.
		try	{
			String[] iaEncodedClass = EncodedClassTable.getEncodedClasses();
			SecureHash md = new SecureHash("MD5");
			
			String sClassName = null;
			for (int i = 0, cnt = iaEncodedClass.length; i < cnt; i++)
			{
				sClassName = iaEncodedClass[i];
				try
				{
					// Entries are hex-encoded gzip text naming a resource. A decoded name replaces
					// the entry in the array, so the caller lookup below can find it.
					byte[] content = CodecUtil.decodeHexAsBytes(sClassName);
					ByteArrayInputStream in = new ByteArrayInputStream(content);
					GZIPInputStream stream = new GZIPInputStream(in);
					sClassName = new String(FileUtil.getContent(stream, true), "UTF-8");
					md.add(ResourceUtil.getResourceAsStream(sClassName));
					iaEncodedClass[i] = sClassName;
				}
				catch (Exception e)
				{
					// When decoding fails, the entry is read as a plain resource path. If that
					// read also fails, the check aborts.
					try
					{
						// the entry is not encoded, so use it as it is
						md.add(ResourceUtil.getResourceAsStream(iaEncodedClass[i]));
					}
					catch (Exception ignored)
					{
						throw new Exception();						
					}
				}
			}
			
			// The MD5 over all entries, taken in table order, must equal the build id exactly.
			if (!EncodedClassTable.getBuildId().equals(md.getHash()))
			{
				throw new Exception();
			}
			
			// Created only to inspect the call stack, and reused as the exception thrown if a
			// check fails.
			Exception e = new Exception();
			
	        StackTraceElement[] stes = e.getStackTrace();
	    	
	    	if (stes == null || stes.length < 2)
	    	{
	    		throw e;
	    	}
	    		
	    	String clazzName = stes[0].getClassName();
	    	if ("com.obnodor.visionx.SecurityChecks".equals(clazzName))
	    	{
	    		clazzName = stes[1].getClassName();
	    	}
	    	    		
	    	// For example, class com.a.B must appear as the entry /com/a/B.class.
	    	if (ArrayUtil.indexOf(iaEncodedClass, "/" + clazzName.replace(".", "/") + ".class") < 0)
	    	{
	    		throw e;
	    	}
		}
		catch (Throwable e)
		{
			// The cause is discarded, so every failure looks the same to the caller.
			throw new AnonymousException("License violated!");
		}
    }
	
	/**
	 * Creates a schema and user.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pNewUserName the new schema name.
	 * @param pNewUserPwd the new user's password.
	 * @return the new database url, the new user name.
	 * @throws Exception if creating schema and user is not possible
	 */
	public static String[] createSchemaAndUser(String pUrl, String pUser, String pPwd, 
			                                   String pNewUserName, String pNewUserPwd) throws Exception
	{
		// The returned URL and user name come from what createUserAndSchema reports, not from the
		// arguments. Index 0 is the URL and index 1 is the user name.
		DBManipulation.UserAndUrl uu = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd).createUserAndSchema(pNewUserName, pNewUserPwd);
		return new String[] {uu.getUrl(), uu.getUserName()};
	}
	
	/**
	 * Creates a schema and user.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pNewUserName the new schema name.
	 * @param pNewUserPwd the new user's password.
	 * @return the new database url, the new user name.
	 * @throws Exception if creating schema and user is not possible
	 */
	public static String[] createSchemaAndAdminUser(String pUrl, String pUser, String pPwd, 
			                                        String pNewUserName, String pNewUserPwd) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);
		DBManipulation.UserAndUrl uu = db.createUserAndSchema(pNewUserName, pNewUserPwd);
		// Admin rights are granted through the same connection that created the user, so pUser
		// must be allowed to grant them.
		db.grantAsAdmin(uu.getUserName());
		return new String[] {uu.getUrl(), uu.getUserName()};
	}

	/**
	 * Create a ProjX ANSI sql database.<br><b>WARNING:</b> If there are tables then could an exception occurs.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @throws Exception if creating database is not possible
	 */
	public void createProjXAnsi(String pUrl, String pUser, String pPwd) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);
		
		AppManager am = AppManager.getVisionX();
		// Only the structure is imported here. No data dump is loaded for ProjX.
		db.importStructureXML(new File(am.getResourcesDir(), "/db/projx_ansi.xml"), 
		                      db.getDefaultSchema(), null, LifeCycleUtil.getTranslation());
	}
	
	/**
	 * Create the VisionX ANSI SQL database.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @throws Exception if creating the VisionX database is not possible
	 */
	public static void createVisionXAnsi(String pUrl, String pUser, String pPwd) throws Exception
	{
		AppManager am = AppManager.getVisionX();

		createVisionXAnsi(pUrl, pUser, pPwd, new File(am.getResourcesDir(), "/db/visionx_ansi.xml"),
				new File(am.getResourcesDir(), "/db/visionx_ansi.dat"));
	}

	/**
	 * Create the VisionX ANSI SQL. database.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pXML the XML dump.
	 * @param pData the data dump.
	 * @throws Exception if creating the VisionX database is not possible
	 */
	public static void createVisionXAnsi(String pUrl, String pUser, String pPwd, File pXML,
			File pData) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);

		Exception rethrow = null;

		try
		{
			db.importStructureXML(pXML, db.getDefaultSchema(), null,
					LifeCycleUtil.getTranslation());
		}
		catch (Exception e)
		{
			// The exception is held so the finally block can decide whether the data dump is still
			// imported.
			rethrow = e;
		}
		finally
		{
			// An ImportException from the structure import is logged and the data is imported
			// anyway. Any other exception is logged and rethrown without importing data. Without
			// an error, the data is imported normally.
			if (rethrow != null)
			{
				logger.error(rethrow);
				// an import problem of the structure still gets the data
				if (rethrow instanceof ImportException)
				{
					db.importData(pData, db.getDefaultSchema(), null, null);
				}
				else
				{
					throw rethrow;
				}
			}
			else
			{
				db.importData(pData, db.getDefaultSchema(), null, null);
			}
		}
	}

	/**
	 * Create a VisionX demo ANSI sql database. <br>
	 * <b>WARNING:</b> If there are tables then could an exception occurs.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @throws Exception if creating the VisionX demo database is not possible
	 */
	public static void createDemoAnsi(String pUrl, String pUser, String pPwd) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);

		AppManager am = AppManager.getVisionX();
		File xmlFile = new File(am.getResourcesDir(), "/db/vxdemo_ansi.xml");
		File datFile = new File(am.getResourcesDir(), "/db/vxdemo_ansi.dat");

		// Unlike createVisionXAnsi, a structure failure here propagates immediately and the data
		// file is never read.
		db.importStructureXML(xmlFile, db.getDefaultSchema(), null, LifeCycleUtil.getTranslation());

		db.importData(datFile, db.getDefaultSchema(), null, null);
	}
	
	/**
	 * Says if a user is empty.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @return <code>true</code> if the user has no tables and views.
	 * @throws Exception if getting result is not possible
	 */
	public boolean isUserEmpty(String pUrl, String pUser, String pPwd) throws Exception
	{
		return DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd).isUserEmpty();
	}
	
	/**
	 * Returns if the database of the current user includes the current version number of the <code>ProjX</code> ANSI database.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @return <code>true</code> if the actual tables of the current user includes the corresponding XML of the current version.
	 * @throws Exception if checking current projects is not possible
	 */
	public boolean isCurrentProjXAnsi(String pUrl, String pUser, String pPwd) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);
		
		AppManager am = AppManager.getVisionX();
		XmlNode xn = XmlWorker.readNode(new File(am.getResourcesDir(), "/db/projx_ansi.xml"));
		// True only when DBManipulation finds the tables and views of the bundled ProjX structure
		// XML in the default schema.
		if (db.existsTablesAndViewsFromStructureXML(xn, db.getDefaultSchema(), null, null, true, true))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns if tables or views of the <code>ProjX</code> ANSI database exist in the default schema of the current user.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @return <code>true</code> if at least one table or view of the <code>ProjX</code> ANSI database is found in the default schema
	 * @throws Exception if checking current projects is not possible
	 */
	public boolean isIntersectingProjXAnsi(String pUrl, String pUser, String pPwd) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);
		
		String defaultSchema = db.getDefaultSchema();
		
		AppManager am = AppManager.getVisionX();
		XmlNode xn = XmlWorker.readNode(new File(am.getResourcesDir(), "/db/projx_ansi.xml"));
		// Only the tables and views named in the ProjX structure XML are looked up, and each
		// result row is an Object array.
		List tnNeededTables = db.getTablesAndViews(defaultSchema, db.getTablesAndViewsFromXML(xn));

		for (int i = 0; i < tnNeededTables.size(); i++)
		{
			Object[] tn = (Object[])tnNeededTables.get(i);
			
			// Element 0 of a row is the schema Name. The first row whose real name equals the
			// default schema returns true, and an empty list gives false.
			if (((Name)tn[0]).getRealName().equals(defaultSchema))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns if the connection for the current user is made to the <code>ProjX</code> ANSI database or not.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @return <code>true</code> if the current user's database is a <code>ProjX</code> database.
	 * 
	 * @throws Exception if checking if project is possible is not possible
	 */
	public boolean isProjX(String pUrl, String pUser, String pPwd) throws Exception
	{
		return UserStorage.isProjX(DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd));
	}
	
	/**
	 * Returns the default schema of the database.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @return default schema.
	 * @throws Exception if getting default schema is not possible
	 */
	public String getDefaultSchema(String pUrl, String pUser, String pPwd) throws Exception
	{
		return DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd).getDefaultSchema();
	}

	/**
	 * Returns all tables with foreign keys (in [n][0]) for a given table (in [n][1]).
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pSchemaName the name of the schema.
	 * @param pConstraintName the name of the constraint.
	 * @param pForeignTableName the name of the foreign table.
	 * @return list of table names with foreign keys.
	 * @throws Exception if getting referenced-by foreign keys is not possible
	 */
	public List<String[]> getReferencedByTables(String pUrl, String pUser, String pPwd, String pSchemaName, 
			                                        String pConstraintName, String pForeignTableName) throws Exception
	{
		List tnReferences = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd).getReferencedByTables(pSchemaName, pConstraintName, pForeignTableName);
		ArrayUtil<String[]> result = new ArrayUtil<String[]>();
		
		for (int i = 0, size = tnReferences.size(); i < size; i++)
		{
			// Each reference is a Name pair, returned as two quoted names: the referencing table
			// at index 0 and the given table at index 1.
			result.add(
					new String[] 
					{
					    ((Name[])tnReferences.get(i))[0].getQuotedName(),
					    ((Name[])tnReferences.get(i))[1].getQuotedName()
					}
			);
		}
		
		return result;
	}
	
	/**
	 * Returns the primary keys of a table name.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pTableName the name of the table.
	 * @return the keys.
	 * @throws Exception if getting primary keys failed
	 */
	public List<String> getPKs(String pUrl, String pUser, String pPwd, String pTableName) throws Exception
	{
		List kns = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd).getPKs(pTableName);
		
		ArrayUtil<String> result = new ArrayUtil<String>();
		
		for (int i = 0, size = kns.size(); i < size; i++)
		{
			// Only the key names are kept, in the order DBManipulation returned them.
			result.add(((Key)kns.get(i)).getName());
		}
		
		return result;
	}
	
	/**
	 * Tests if a connection to the database is possible.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @return <code>true</code> if connection is possible.
	 * @throws Exception if anything went wrong
	 */
	public static boolean testConnect(String pUrl, String pUser, String pPwd) throws Exception
	{
		IBean ibServerAndPort = SharedUtil.separateJdbcUrl(pUrl);
		
		// The reachability pre-check runs only when the JDBC URL yields both a host and a port.
		if (ibServerAndPort.get("HOST") != null && ibServerAndPort.get("PORT") != null)
		{
			try
			{
				// An unreachable host fails fast with an exception, before any driver connection
				// is attempted.
				if (!CommonUtil.isReachable((String)ibServerAndPort.get("HOST"), Integer.parseInt((String)ibServerAndPort.get("PORT"))))
				{
					throw new Exception("Host/Port not reachable!");
				}
			}
			catch(NumberFormatException nfe)
			{
			}
		}
		
		DBManipulation db = null;
		
		try
		{
			db  = DBManipulation.createDBManipulation(pUrl);
			
			db.setUsername(pUser);
			db.setPassword(pPwd);
			
			// A failed open propagates as an exception, so this method never returns false.
			// Success is the only normal return.
			db.open();
		}
		finally
		{
			// The connection is closed whether or not open succeeded, as long as the object was
			// created.
			if (db != null)
			{
				db.close();
			}
		}

		return true;
	}
	
	/**
	 * Drops an schema and user.
	 * 
	 * @param pUrl the database url.
	 * @param pUrlToConnect the url to use for connections.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pUserToDrop the user to drop.
	 * @throws Exception if anything went wrong
	 */
	public void dropSchemaUser(String pUrl, String pUrlToConnect, String pUser, String pPwd, 
                               String pUserToDrop) throws Exception
	{
		// Connections held for pUrl are closed locally and on connected servers, and a tunnel is
		// opened, before the user is dropped. pUrl names the monitored database, while
		// pUrlToConnect is used for the actual connection.
		Server.getInstance().getMonitoring().closeConnections(pUrl);

		ServerConnector.sendCloseConnections(pUrl);
		
		TunnelProvider.getInstance().openTunnel(pUrl);

		DBManipulation.getDBManipulationFromUrlAndUsername(pUrlToConnect, pUser, pPwd).dropUserAndSchema(pUserToDrop);
	}
	
	/**
	 * Drops all tables and views of a schema.
	 * 
	 * @param pUrl the database url.
	 * @param pUrlToConnect the url to use for connections.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @throws Exception if anything went wrong
	 */
	public static void dropAllTablesAndViews(String pUrl, String pUrlToConnect, String pUser, String pPwd) 
			throws Exception
	{
		// Follows the same order as dropSchemaUser: close connections, notify other servers and
		// open the tunnel. Every table and view of the connecting user's default schema is then
		// dropped.
		Server.getInstance().getMonitoring().closeConnections(pUrl);

		ServerConnector.sendCloseConnections(pUrl);
		
		TunnelProvider.getInstance().openTunnel(pUrl);

		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrlToConnect, pUser, pPwd);
		
		db.dropAllTablesAndViews(db.getDefaultSchema());
	}

	/**
	 * Copies the values of a column of a table to a column of another table
	 * (where rows with the column being not equal are inserted
	 * first). <br>
	 * This feature is really only possible using pure SQL inside the
	 * database.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pSchemaNameFrom contains names of schemata which can be taken.
	 * @param pTableNameFrom contains names of table where data can be taken from.
	 * @param pColumnFrom contains the names of content columns.
	 * @param pSchemaNameTo describes the target schema.
	 * @param pTableNameTo describes the target table.
	 * @param pColumnTo the target column.
	 * @param pColumnToAlternative the alternative.
	 * @throws Exception if copying column values not possible
	 */
	public void copyColumnValuesToLinkTable(String pUrl, String pUser, String pPwd,
				String pSchemaNameFrom,
				String pTableNameFrom,
				String pColumnFrom,
				String pSchemaNameTo,
				String pTableNameTo,
				String pColumnTo,
				String pColumnToAlternative) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);
		
		try
		{
			// Inserts each distinct, non-null source value that is not yet in the target column.
			// For example, source values {A, B, null, A} with B already in the target insert only
			// A.
			String sStatement = "INSERT INTO " + db.concatWithSchema(pSchemaNameTo, pTableNameTo) + "(" + 
			                    pColumnTo + ") SELECT DISTINCT " + pColumnFrom + " FROM " +	
			                    db.concatWithSchema(pSchemaNameFrom, pTableNameFrom) +
			                    " WHERE (" + pColumnFrom + ") NOT IN (SELECT " + 
			                    pColumnTo + " FROM " + db.concatWithSchema(pSchemaNameTo, pTableNameTo) + ") " + 
			                    "AND " + pColumnFrom + " IS NOT NULL";
			
			db.getDBAccess().executeStatement(sStatement);
		}
		catch (SQLException e)
		{
			// An SQL failure of this insert is only logged at debug level. copyData below runs in
			// either case.
			logger.debug(e);
		}
		
		// The target table's ID is then copied into the source rows, matched through the
		// alternative column.
		db.copyData(pSchemaNameTo, pTableNameTo, "ID", new String[] {pColumnTo}, pSchemaNameFrom, pTableNameFrom, 
		            pColumnToAlternative, new String[] {pColumnFrom});
	}
	
	/**
	 * Copies the values of one or more columns of a table
	 * to a reference column of another table (using alternative columns
	 * to set the 'ID'). <br>
	 * This can be used when having third link tables having ID columns
	 * and copying the easier identifyable values to the reference columns
	 * of some other table.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pSchemaNameFrom contains names of schema which can be taken.
	 * @param pTableNameFrom contains names of table where data can be taken from.
	 * @param pColumnToAlternative is the column name containing the alternate value for 'ID' (e.g. a content column name).
	 * @param pColumnFrom are the names of columns which will be copied.
	 * @param pSchemaNameTo describes the target schema.
	 * @param pTableNameTo describes the target 'ID' table.
	 * @param pColumnFromAlternative is the colum name containing values for the alternate 'ID' (e.g. a content name).
	 * @param pColumnTo are the names of the reference columns which will obtain the 'ID' values of the target 'ID' table.
	 * 
	 * @throws Exception if copying link table not possible
	 */
	public void copyLinkTableValuesToRefTableColumn(String pUrl, String pUser, String pPwd,
				String pSchemaNameFrom,
				String pTableNameFrom,
				String pColumnToAlternative,
				String[] pColumnFrom,
				String pSchemaNameTo,
				String pTableNameTo,
				String pColumnFromAlternative,
				String[] pColumnTo) throws Exception
	{
		DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd).copyData(pSchemaNameFrom, pTableNameFrom, 
		                pColumnToAlternative, pColumnFrom, pSchemaNameTo, pTableNameTo, pColumnFromAlternative, pColumnTo);
	}

	/**
	 * Copies the values of a column of a table to a column of another table in an N:M scenario.
	 * 
	 * @param pUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @param pSchemaNameFrom contains names of schema which can be taken.
	 * @param pTableNameFrom contains names of table where data can be taken from.
	 * @param pColumnFrom contains the names of the content columns.
	 * @param pSchemaNameTo describes the target schema.
	 * @param pTableNameTo describes the target reference table.
	 * @param pColumnTo the reference column in the reference table.
	 * @param pColumnToRef the reference column in the detail table.
	 * @throws Exception if copying column values to detail table not possible
	 */
	public void copyColumnValuesToDetailTable(String pUrl, String pUser, String pPwd,
				String pSchemaNameFrom,
				String pTableNameFrom,
				String pColumnFrom,
				String pSchemaNameTo,
				String pTableNameTo,
				String pColumnTo,
				String pColumnToRef) throws Exception
	{
		DBManipulation db = DBManipulation.getDBManipulationFromUrlAndUsername(pUrl, pUser, pPwd);

		// Every source row is inserted with its value and its own ID, without DISTINCT or
		// filtering. The source table must therefore have an ID column, and failures propagate.
		String sStatement =
			"INSERT INTO " + db.concatWithSchema(pSchemaNameTo, pTableNameTo)      + "(" + 
			                 pColumnTo  + ", " + pColumnToRef + ") SELECT " + pColumnFrom + ", ID FROM " +	
			                 db.concatWithSchema(pSchemaNameFrom, pTableNameFrom);

		db.getDBAccess().executeStatement(sStatement);
	}
	
	/**
	 * Releases drivers that are unused from the security manager.
	 */
	public static void releaseSecurityManager()
	{
		// Other servers are notified first, then each visible application on this server releases
		// its security manager.
		ServerConnector.sendReleaseSecurityManager();
		
		for (String applicationName : AppManager.listApplicationNames(Configuration.ApplicationListOption.Visible))
		{
			Server.getInstance().getMonitoring().releaseSecurityManager(applicationName);
		}
	}
	
	/**
	 * Returns if the database is case insensitive.
	 * 
	 * @param pDatabaseUrl the database url.
	 * @param pUser the database user.
	 * @param pPwd the user's password.
	 * @return if the database is case insensitive
	 * @throws Exception if getting value not possible
	 */
	public boolean isLowerCaseDatabase(String pDatabaseUrl, String pUser, String pPwd) throws Exception
	{
		return DBManipulation.getDBManipulationFromUrlAndUsername(pDatabaseUrl, pUser, pPwd).isLowerCaseDatabase();
	}
	
	/**
	 * Imports ProjX data.
	 * 
	 * @param pDBManipulation database reference.
	 * @param pDataFile ressources of file.
	 * @param pXmlFile xmlFile of the table.
	 * @throws Exception if importing ProjX data not possible
	 */
	static void importProjXData(DBManipulation pDBManipulation, File pDataFile, File pXmlFile) throws Exception
	{
		// The entity names of the structure XML decide whether existing ProjX data must be updated
		// rather than imported fresh.
		boolean bDataExists = checkProjxDataExists(pDBManipulation, pXmlFile, logger);		
		String[] names = pDBManipulation.getEntityNamesFromXML(pXmlFile, true, false);
		String[] deleteTables = null;
		
		if (bDataExists)
		{
			// With existing data, the role and work screen tables are first replaced through
			// updateProjXData.
			Database.updateProjXData(pDBManipulation, pDataFile);
		
			String[] dataTables = pDBManipulation.getTablesFromData(pDataFile);
			
			ArrayUtil<String> tablesToDelete = new ArrayUtil<String>();
			
			for (int i = 0; i < names.length; i++)
			{
				// The names array is unquoted in place, so later comparisons use plain names.
				names[i] = DBAccess.removeQuotes(names[i]);
			}
			
			String dataTableNoQuotes;
			for (String dataTable : dataTables)
			{
				// Data-file table names are unquoted and upper-cased before the lookup. A name
				// missing from the XML entities is collected, so a data file with ROLES and AUDIT
				// against entities {ROLES} collects AUDIT.
				dataTableNoQuotes = DBAccess.removeQuotes(dataTable).toUpperCase();
				if (!ArrayUtil.contains(names, dataTableNoQuotes))
				{
					tablesToDelete.add(dataTableNoQuotes);
				}
			}
			
			if (!tablesToDelete.isEmpty())
			{
				// Only tables that are in the data file but not in the structure XML are emptied,
				// and they are also passed to importData below.
				deleteTables = tablesToDelete.toArray(new String[tablesToDelete.size()]);
				
				pDBManipulation.deleteTableData(pDBManipulation.getDefaultSchema(), deleteTables);
			}
		}
		else
		{
			// With no existing data nothing is deleted, so deleteTables stays null for the import.
			pDBManipulation.compileInvalidObjects();
		}
		
		pDBManipulation.importData(pDataFile, pDBManipulation.getDefaultSchema(), null, deleteTables);
	}
	
	/**
	 * Checks if enterprise database driver is available.
	 * 
	 * @return <code>true</code> if enterprise database driver is available, otherwise <code>false</code>.
	 */
	public boolean isEDBAvailable()
	{
		try
		{
			// A missing driver class throws, and the catch turns that into false.
			Class.forName("com.edb.Driver");
		
			AppManager am = AppManager.getVisionX();
			File resDir = am.getResourcesDir();
			
			// In IDE mode the jar search is skipped and the driver class alone decides.
			if (SharedUtil.isIDEMode())
			{
				// we do not know where to look - just assume it is there
				return true;
			}
			
			// to be sure check if the driver jar exists
			
			FileSearch fs = new FileSearch();			
			// Outside the IDE, at least one jar matching the pattern must also exist in the server
			// libs folder of the resources directory.
			fs.search(new File(resDir, "/application/libs/server"), false, new String[] {"*/edb-jdbc*.jar"});
			int nrOfFoundFiles = fs.getFoundFiles().size();
			if (nrOfFoundFiles < 1)
			{
				return false;
			}
		}
		catch (Throwable t)
		{
			// Any Throwable, including a missing class or a failed search, means the driver is
			// reported as unavailable.
			return false;
		}
		
		return true;
	}
	
	/**
	 * Checks if the mysql database driver is available.
	 * 
	 * @return <code>true</code> if mysql is available, otherwise <code>false</code>.
	 */
	public boolean isMySqlAvailable()
	{
		try
		{
			// Same steps as isEDBAvailable, checking the MySQL driver class and a mysql jar
			// instead.
			Class.forName("com.mysql.jdbc.Driver");
		
			AppManager am = AppManager.getVisionX();
			File resDir = am.getResourcesDir();
			
			if (SharedUtil.isIDEMode())
			{
				// we do not know where to look - just assume it is there
				return true;
			}
			
			// to be sure check if the driver jar exists
			FileSearch fs = new FileSearch();			
			fs.search(new File(resDir, "/application/libs/server"), false, new String[] {"*/mysql-*.jar"});
			int nrOfFoundFiles = fs.getFoundFiles().size();
			if (nrOfFoundFiles < 1)
			{
				return false;
			}
		}
		catch (Throwable t)
		{
			// Any failure while loading the class or searching is reported as false.
			return false;
		}
		
		return true;
	}
}
