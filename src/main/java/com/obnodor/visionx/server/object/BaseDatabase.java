/*
 * Shared static helpers for the database classes, built on DBManipulation. updateProjXData
 * replaces the content of the work screen, role and role-to-screen tables from a data dump, with
 * constraints switched off around the import. It then prunes user-role rows whose role no longer
 * exists. checkTablesExist and checkProjxDataExists use the entity names of a structure XML to
 * report whether those tables exist and whether any of them holds rows. Database.importProjXData
 * chains these checks and the update.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.rad.persist.jdbc.Name;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.persist.db.DBManipulation;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.List;

/**
 * Provides methods for all managers that deal with databases.
 */
public class BaseDatabase
{
	
	/**
	 * Constructor.
	 */
	protected BaseDatabase()
	{
	}

	/**
	 * Updates ProjX data.
	 * 
	 * @param pDBManipulation database reference
	 * @param pDataFile ressources of file
	 * @throws Exception if updating ProjX data is not successful
	 */
	public static void updateProjXData(DBManipulation pDBManipulation, File pDataFile) throws Exception
	{
		// The stream is opened here and closed in finally, so the overload below never closes the
		// stream it is given.
		FileInputStream fin = new FileInputStream(pDataFile);
		
		try
		{
			updateProjXData(pDBManipulation, fin);
		}
		finally
		{
			CommonUtil.close(fin);
		}
	}
	
	/**
	 * Updates ProjX data from <code>InputStream</code>.
	 * 
	 * @param pDBManipulation database reference
	 * @param pDataInputStream input stream
	 * @throws Exception if updating ProjX data is not successful
	 */
	public static void updateProjXData(DBManipulation pDBManipulation, InputStream pDataInputStream) throws Exception
	{
		String tabWorkScreensImport = "WORKSCREENS";
		String tabRoleWoscImport    = "ROLE_WOSC";
		String tabRolesImport       = "ROLES";
		String tabUserRole          = "USER_ROLE";

		// Table names must match the database's identifier case, so on a lower-case database
		// USER_ROLE is used as user_role.
		if (pDBManipulation.isLowerCaseDatabase())
		{
			tabWorkScreensImport = tabWorkScreensImport.toLowerCase();
			tabRoleWoscImport    = tabRoleWoscImport.toLowerCase();
			tabRolesImport       = tabRolesImport.toLowerCase();
			tabUserRole          = tabUserRole.toLowerCase();
		}

		String[] importTables = 
		{
			tabWorkScreensImport,
			tabRoleWoscImport,
			tabRolesImport
		};

		try
		{
			for (String table : importTables)
			{
				// USER_ROLE gets its constraints disabled too, even though it is not cleared. Rows
				// in the import tables are deleted and re-inserted while it still refers to them.
				pDBManipulation.disableTableConstraints(pDBManipulation.getDefaultSchema(), table);
			}

			pDBManipulation.disableTableConstraints(pDBManipulation.getDefaultSchema(), tabUserRole);

			pDBManipulation.compileInvalidObjects();

			// Only the three import tables are emptied and then filled from the dump. USER_ROLE
			// keeps its rows and is only pruned afterwards.
			pDBManipulation.deleteTableData(pDBManipulation.getDefaultSchema(), importTables, true);

			pDBManipulation.importData(pDataInputStream, pDBManipulation.getDefaultSchema(), null, importTables, null, true);

			// remove nonexisting role_id
			pDBManipulation.getDBAccess().executeStatement("delete from " + tabUserRole + " where role_id not in (select id from " + tabRolesImport + ")");
		}
		finally
		{
			// Constraints are enabled again even when deletion, import or pruning failed, so a
			// failed update does not leave them switched off.
			for (String importTable : importTables)
			{
				pDBManipulation.enableTableConstraints(pDBManipulation.getDefaultSchema(), importTable);
			}

			pDBManipulation.enableTableConstraints(pDBManipulation.getDefaultSchema(), tabUserRole);
		}
	}

	/**
	 * Checks if ProjX data exists in storage.
	 * 
	 * @param pDBManipulation database reference.
	 * @param pXmlFile xmlFile of the table
	 * @param pLogger logger
	 * @return <code>true</code> if both, tables and data exist, <code>false</code> if either of them is missing
	 * @throws Exception if checking if ProjX data exists not possible
	 */
	public static boolean checkProjxDataExists(DBManipulation pDBManipulation, File pXmlFile, ILogger pLogger) throws Exception
	{
		String[] entityNames = pDBManipulation.getEntityNamesFromXML(pXmlFile, true, false);
		boolean bDataExists = false;
		
		// When any table is missing, no count query runs and the result is false.
		if (checkTablesExist(pDBManipulation, pXmlFile))
		{
			// The loop stops at the first table with at least one row. For example, entities {A,
			// B, C} where only B has rows issue two count queries and return true.
			for (int i = 0; (i < entityNames.length) && !bDataExists; i++)
			{
				try
				{
					List list = pDBManipulation.getDBAccess().executeSql("select count(*) from " + entityNames[i]);
				
					bDataExists = !list.isEmpty() && ((BigDecimal)list.get(0)).intValue() > 0;
				}
				catch (Exception e)
				{
					if (pLogger != null)
					{
						pLogger.debug(e);
					}
					
					// A failing count query is logged at debug level and counts as an empty table,
					// and the loop goes on with the next entity.
					bDataExists = false;
				}
			}
		}
		
		return bDataExists;
	}

	/**
	 * Checks if ProjX tables exist in storage.
	 * 
	 * @param pDBManipulation database reference.
	 * @param pXmlFile xmlFile of the table
	 * @return <code>true</code> if ProjX tables exist in storage, otherwise <code>false</code>.
	 * @throws Exception if checking if tables exist not possible
	 */
	public static boolean checkTablesExist(DBManipulation pDBManipulation, File pXmlFile) throws Exception
	{
		String[] entityNames = pDBManipulation.getEntityNamesFromXML(pXmlFile, true, false);
		List tables = pDBManipulation.getTablesAndViews(pDBManipulation.getDefaultSchema(), entityNames);
		ArrayUtil<String> tableNames = new ArrayUtil<String>(entityNames);
		// The check can only succeed if at least as many tables or views were found as the XML
		// names. Two entities with only one found table fail here.
		boolean bExists = tables.size() >= entityNames.length;
		
		String tableName;
		String upperTableName;
		
		for (int i = 0; bExists && (i < tables.size()); i++)
		{
			// Each found entry is an Object array whose element at index 1 is the table's Name.
			tableName = ((Name)((Object[])tables.get(i))[1]).getName();
			upperTableName = ((Name)((Object[])tables.get(i))[1]).getQuotedName();
			
			// A found table matches if either its plain or its quoted name is among the XML entity
			// names. One unmatched entry ends the loop with false.
			bExists = tableNames.contains(tableName) || tableNames.contains(upperTableName);
		}
		
		return bExists;
	}
	
}
