/*
 * Gives scripts one shared context for metadata lookups, translation, logging, license checks and
 * database work. The constructor captures the metadata row, the database helper, the current
 * translation map and the session user name once, so later getters return those captured values
 * instead of rereading the session. The metadata getters read one named column from the row and
 * return null when the row is absent or the column lookup throws, logging that through error. The
 * database methods go through the DBManipulation passed to the constructor, so a null helper makes
 * them fail with a NullPointerException.
 */
package com.obnodor.visionx.persist.api;

import com.obnodor.apps.server.util.LifeCycleUtil;
import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.ProductFeature;
import com.obnodor.visionx.api.IContext;
import com.obnodor.visionx.api.IDBConnector;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.server.object.LicenseAccess;

import java.io.InputStream;
import java.sql.Connection;
import java.util.List;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.util.TranslationMap;

/**
 * Context class which implements some API functions.
 */
public abstract class VisionXAPIContext implements IContext, IDBConnector
{
	
	//****************************************************************
	// Class members
	//****************************************************************

	/** The logger. */
	private static ILogger logger = null;
	
	//****************************************************************
	// Instance members
	//****************************************************************
	
	private String userName;
	
	/**
	 * Database helper given by the subclass constructor; the IDBConnector methods reach the
	 * database through it, mostly via its DB access object.
	 */
	private DBManipulation dbManipulation;

	/** the translation map. */
	private TranslationMap translationMap;
	
	/** The meta data row. */	
	private IDataRow metaDataRow;
	
	//****************************************************************
	// Initialization
	//****************************************************************
	/**
	 * Create new VisionX API context.
	 */
	protected VisionXAPIContext(IDataRow pMetaDataRow, DBManipulation pDbManipulation)
	{	
		metaDataRow = pMetaDataRow;
		dbManipulation = pDbManipulation;
		
		// Captured once here; translate returns its input unchanged when this map is null.
		translationMap = LifeCycleUtil.getTranslation();
		
		// No current session means the context was built outside a session call, so getUserName
		// will return null for the whole life of this object.
		ISession session = SessionContext.getCurrentSession();
		if (session != null)
		{
			userName = session.getUserName();
		}
		else
		{
			userName = null;
		}
	}
	
	//****************************************************************
	// Methods implementation
	//****************************************************************
	
	/**
	 * @see IContext#getAuthor()
	 */
	public String getAuthor()
	{
		String value;
		if (metaDataRow != null)
		{
			try
			{
				// A missing AUTHOR column raises ModelException, which is logged and turned into a
				// null result rather than passed on to the script.
				value = metaDataRow.getValueAsString("AUTHOR");
			}
			catch (ModelException me)
			{
				value = null;
				error("MetaData column: AUTHOR not found!");
			}
		}
		else
		{
			value = null;
		}
		
		return value;
	}

	/**
	 * @see IContext#getLanguage()
	 */
	public String getLanguage()
	{
		// Read on every call, unlike the user name, which is fixed at construction.
		return LifeCycleUtil.getLanguage();
	}

	/**
	 * @see IContext#getName()
	 */
	public String getName()
	{
		String value;
		if (metaDataRow != null)
		{
			try
			{
				value = metaDataRow.getValueAsString("NAME");
			}
			catch (ModelException me)
			{
				value = null;
				error("MetaData column: NAME not found!");
			}
		}
		else
		{
			value = null;
		}
		
		return value;
	}

	/**
	 * @see IContext#getUserName()
	 */
	public String getUserName()
	{
		return userName;
	}

	/**
	 * @see IContext#getVersion()
	 */
	public String getVersion()
	{
		String value;
		if (metaDataRow != null)
		{
			try
			{
				value = metaDataRow.getValueAsString("VERSION");
			}
			catch (ModelException me)
			{
				value = null;
				error("MetaData column: VERSION not found!");
			}
		}
		else
		{
			value = null;
		}
		
		return value;
	}

	/**
	 * @see IContext#translate(java.lang.String)
	 */
	public String translate(String pText)
	{
		if (translationMap != null)
		{
			return translationMap.translate(pText);
		}
		else
		{
			return pText;
		}
	}
	
	/**
	 * @see IContext#debug(Object...)
	 */
	public void debug(Object... pMsg)
	{
		// The logger is static and created lazily by whichever of debug, info or error runs first,
		// then shared by all instances.
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(VisionXAPIContext.class);
		}
		
		logger.debug(pMsg);
	}
	
	/**
	 * @see IContext#info(Object...)
	 */
	public void info(Object... pMsg)
	{		
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(VisionXAPIContext.class);
		}
		
		logger.info(pMsg);
	}
	
	/**
	 * @see IContext#error(Object...)
	 */
	public void error(Object... pMsg)
	{	
		if (logger == null)
		{
			logger = LoggerFactory.getInstance(VisionXAPIContext.class);
		}
		
		logger.error(pMsg);
	}
	
	/**
	 * @see IContext#checkFeature(ProductFeature...)
	 */
	public void checkFeature(ProductFeature... pFeature)
	{
		// The check itself, and what happens when a feature is not licensed, is left entirely to
		// LicenseAccess.
		LicenseAccess.checkFeature(pFeature);
	}

	/**
	 * @see IDBConnector#getConnection()
	 */
	public Connection getConnection() throws Exception
	{
		return dbManipulation.getDBAccess().getConnection();
	}

	/**
	 * @see IDBConnector#executeFunction(String, int, Object...)
 	 */
	public Object executeFunction(String pName, int pReturnType, Object... pParams) throws Exception
	{		
		return dbManipulation.getDBAccess().executeFunction(pName, pReturnType, pParams);
	}

	/**
	 * @see IDBConnector#executeProcedure(String, Object...)
	 */
	public void executeProcedure(String pName, Object... pParams) throws Exception
	{
		dbManipulation.getDBAccess().executeProcedure(pName, pParams);
	}

	/**
	 * @see IDBConnector#executeStatement(String)
	 */
	public void executeStatement(String pSql) throws Exception
	{
		dbManipulation.getDBAccess().executeStatement(pSql);
	}
	
	/**
	 * @see IDBConnector#executeSqlAll(String, Object...) 
	 */
	@SuppressWarnings("unchecked")
	public List<Object> executeSqlAll(String pSql, Object... pParams) throws Exception
	{
		// The raw result of executeSql is returned as List<Object>, which is why the unchecked
		// warning is suppressed.
		return dbManipulation.getDBAccess().executeSql(pSql, pParams);
	}
	
	/**
	 * @see IDBConnector#executeSqlFirst(String, Object...)
	 */
	@SuppressWarnings("unchecked")
	public Object executeSqlFirst(String pSql, Object... pParams) throws Exception
	{
		List<Object> list = dbManipulation.getDBAccess().executeSql(pSql, pParams);
		
		Object obj = null;
		
		// Both a null list and an empty one give null, so a caller cannot tell "no rows" from a
		// first value that is itself null.
		if (list != null && !list.isEmpty())
		{
			obj = list.get(0);
		}
		
		return obj;
	}
	
	/**
	 * @see IDBConnector#hasView(java.lang.String)
	 */
	public boolean hasView(String pView) throws Exception
	{
		return existsOfType(pView, "VIEW");
	}

	/**
	 * @see IDBConnector#hasTable(java.lang.String)
	 */
	public boolean hasTable(String pTable) throws Exception
	{
		return existsOfType(pTable, "TABLE");
	}
	
	/**
	 * Check if a view, table or other database object with a given name exists in the database.
	 * @param pName the name of the table or view 
	 * @param pTypeName the object type, i.e. "TABLE" or "VIEW"
	 * @return true if a table or view exists
	 */
	private boolean existsOfType(String pName, String pTypeName) throws Exception
	{
		// A null name is answered false without querying the database.
		if (pName == null)
		{
			return false;
		}
		
		// Each entry of the list is an Object[] whose index 1 holds a Name and index 2 a type
		// string such as "TABLE" or "VIEW", all taken from the default schema.
		List<?> list = dbManipulation.getTablesAndViews(dbManipulation.getDefaultSchema(), null);
		// Only the searched name is upper-cased, so hasTable("orders") matches an entry whose name
		// is exactly ORDERS.
		String value = pName.toUpperCase();		
		int size = list.size();
		
		for (int i=0; i<size; i++)
		{
			Object[] values = (Object[])list.get(i);
			Name name = (Name)values[1];
			// pTypeName is the receiver of equals, so a null type in an entry simply fails to
			// match.
			if (pTypeName.equals(values[2]) && name.getName().equals(value))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * @see IDBConnector#getRealTableName(java.lang.String)
	 */
	public String getRealTableName(String pTable) throws Exception
	{
		// When findTable gives no match, the requested name is returned in upper case instead, for
		// example "orders" becomes "ORDERS"; a null name stays null.
		String realName = dbManipulation.findTable(pTable);
		
		if (realName == null)
		{
			return pTable != null ? pTable.toUpperCase() : null;
		}
		else
		{
			return realName;
		}
	}
	
	/**
	 * @see IDBConnector#formatColumnName(java.lang.String)
	 */
	public String formatColumnName(String pColumn)
	{
		if (pColumn == null)
		{
			return null;
		}
		else
		{
			// The case follows the database, for example "Name" becomes "name" on a lower-case
			// database and "NAME" otherwise.
			if (dbManipulation.isLowerCaseDatabase())
			{
				return pColumn.toLowerCase();
			}
			else
			{
				return pColumn.toUpperCase();
			}
		}
	}

	/**
	 * @see IDBConnector#importStructureXml(InputStream)
	 */
	public void importStructureXml(InputStream pXml) throws Exception
	{
		// Structure and data imports both target the default schema of the helper.
		dbManipulation.importStructureXML(pXml, dbManipulation.getDefaultSchema(), null);
	}
	
	/**
	 * @see IDBConnector#importData(InputStream)
	 */
	public void importData(InputStream pXml) throws Exception
	{
		dbManipulation.importData(pXml, dbManipulation.getDefaultSchema(), null, null);
	}
	
}   // VisionXAPIContext
