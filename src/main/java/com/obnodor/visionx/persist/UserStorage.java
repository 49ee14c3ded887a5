/*
 * Exposes the users of a database as in-memory rows keyed by URL, admin username, admin password
 * and user name. loadData takes the equality filter values for URL and admin credentials, resolves
 * a DBManipulation for them and adds one row per user name it reports. insert and delete use the
 * same lookup on the row's values to create or drop a user and schema, while update always throws.
 * A static initializer, run once at class load, builds lower-case copies of the required table
 * names and collects table and view names from a project XML in the resources directory; isProjX
 * checks a schema against the required names.
 */
package com.obnodor.visionx.persist;

import com.obnodor.rad.model.Filter;
import com.obnodor.rad.model.mem.MemDataBook;
import com.obnodor.rad.persist.AbstractMemStorage;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;
import com.obnodor.visionx.persist.db.DBManipulation;
import com.obnodor.visionx.persist.db.DBManipulation.UserAndUrl;
import com.obnodor.visionx.persist.db.OracleDBManipulation;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.StringDataType;
import jvx.rad.model.event.DataBookEvent;

/**
 * The <code>UserStorage</code> class is responsible for storing all users.
 */
public class UserStorage extends AbstractMemStorage
{
	/** The required tables names. */
	private final static String[] requiredTableNames = {
		"AUTOLOGIN",
		"ROLES",
		"ROLE_WOSC",
		"USER_ROLE",
		"USERS",
		"WORKSCREENS",
		"V_USERROLES",
		"V_USERSCREENS"
	};
	
	/** Required table names in lower case. */
	private final static String[] lowerCaseTableNames;

	/** The project XML. */
	private static XmlNode projectXml = null;

	/** The found tables and views. */
	private static String[] tablesAndViewNames = null;

	static
	{
		int idx;
		
		// Initialize required table names in lower case.
		lowerCaseTableNames = new String[requiredTableNames.length];
		for (idx = 0; idx < requiredTableNames.length; idx++)
		{
			lowerCaseTableNames[idx] = requiredTableNames[idx].toLowerCase();
		}
		
		// Initialize tables and views and lower case.
		FileInputStream fis = null;
		try
		{
			DBManipulation manipulation = new OracleDBManipulation();

			AppManager vx = AppManager.getVisionX();
			fis = new FileInputStream(new File(vx.getResourcesDir(), "/db/projx_ansi.xml"));

			projectXml = new XmlWorker().read(fis);
			
			tablesAndViewNames = manipulation.getTablesAndViewsFromXML(projectXml);
	
			for (idx = 0; idx < tablesAndViewNames.length; idx++)
			{
				// The names from the XML are lower-cased in place within the same array.
				tablesAndViewNames[idx] = tablesAndViewNames[idx].toLowerCase();
			}
		}
		catch (Exception e)
		{
			// Any failure while opening or parsing the XML is only logged, so the class still
			// loads, but projectXml and tablesAndViewNames can stay null.
			LoggerFactory.getInstance(TableStorage.class).error(new Object[] {e});
		}
		finally
		{
			// Runs in finally so the stream is handed to close both after a successful read and
			// after an exception.
			CommonUtil.close(fis);
		}
	}

	/**
	 * Returns the row definition for the user storage.
	 */
	@Override
	public RowDefinition getRowDefinition() throws ModelException
	{
		RowDefinition rowDefinition = new RowDefinition();

		rowDefinition.addColumnDefinition(new ColumnDefinition("URL", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("ADMIN_USERNAME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("ADMIN_PASSWORD", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("USERNAME", new StringDataType()));
		rowDefinition.addColumnDefinition(new ColumnDefinition("PASSWORD", new StringDataType()));

		// PASSWORD is left out of the key and stays nullable, because loaded rows never fill it.
		rowDefinition.setPrimaryKeyColumnNames(new String[]{"URL", "ADMIN_USERNAME", "ADMIN_PASSWORD", "USERNAME"});
		rowDefinition.getColumnDefinition(0).setNullable(false);
		rowDefinition.getColumnDefinition(1).setNullable(false);
		rowDefinition.getColumnDefinition(2).setNullable(false);
		rowDefinition.getColumnDefinition(3).setNullable(false);

		// Set a ColumnView for every visible column.
		rowDefinition.setColumnView(null, new ColumnView(new String[]{"URL","ADMIN_USERNAME","ADMIN_PASSWORD","USERNAME","PASSWORD"}));

		return rowDefinition;
	}

	/**
	 * Load all users for one schema.
	 */
	@Override
	public void loadData(MemDataBook dataBook, ICondition condition) throws ModelException
	{
		Map<String, Object> mapFilterColumns;
		String sUserName = null;
		String sUrl = null;
		String sAdminUsername = null;
		String sAdminPassword = null;
		List userList;
		
		try
		{
			// Only equality parts of the condition are extracted; a missing URL or admin value
			// comes back as null and is passed on unchanged to the lookup below.
			mapFilterColumns = Filter.getEqualsValues(condition);
			sUrl = (String)mapFilterColumns.get("URL");
			sAdminUsername = (String)mapFilterColumns.get("ADMIN_USERNAME");
			sAdminPassword = (String)mapFilterColumns.get("ADMIN_PASSWORD");

			dataBook.close();
			dataBook.open();

			DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(sUrl, sAdminUsername, sAdminPassword);
			// When no manipulation is found for the given URL and credentials, the book stays
			// without rows and no error is raised.
			if (manipulation != null)
			{
				userList = manipulation.getUsers();
				if (userList != null)
				{
					for (int i = 0; userList != null && i < userList.size(); i++)
					{
						// Each user name becomes one new row that repeats the filter values; for
						// example, two users give two rows with the same URL and admin columns and
						// different USERNAME values.
						dataBook.insert(false);
						sUserName = (String)userList.get(i);
						dataBook.setValues(new String[]{"URL", "ADMIN_USERNAME", "ADMIN_PASSWORD", "USERNAME"}, new Object[]{sUrl,sAdminUsername,sAdminPassword,sUserName});
					}
				}
			}
		}
		catch (Exception e)
		{
			// Every failure, including lookup or user-listing errors, reaches the caller as a
			// ModelException with the cause attached.
			throw new ModelException("loadData failed!",e);
		}
	}

	
	/**
	 * Insert a new user.
	 */
	@Override
	public void insert(DataBookEvent event) throws ModelException
	{
		IDataRow row = event.getChangedDataBook();
		
		String sUrl = row.getValueAsString("URL");
		String sAdminUsername = row.getValueAsString("ADMIN_USERNAME");
		String sAdminPassword = row.getValueAsString("ADMIN_PASSWORD");
		try
		{
			DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(sUrl, sAdminUsername, sAdminPassword);
			// If no manipulation is found, this call fails and the resulting exception is wrapped
			// by the catch below.
			UserAndUrl uaw = manipulation.createUserAndSchema(row.getValueAsString("USERNAME"), row.getValueAsString("PASSWORD"));
			// The user name and URL returned by the creation are written back, so the stored row
			// shows the values the database side produced rather than the ones typed in.
			row.setValue("USERNAME",uaw.getUserName());
			row.setValue("URL", uaw.getUrl());
		}
		catch (Exception e)
		{
			throw new ModelException("insert failed!",e);
		}
	}
	
	/**
	 * Update an user.
	 */
	@Override
	public void update(DataBookEvent event) throws ModelException
	{
		// Users can only be created or dropped; any update request is rejected.
		throw new ModelException("Update of USER is not supported!");
		
	}
	/**
	 * Delete an user.
	 * 
	 * @throws ModelException
	 */
	@Override
	public void delete(DataBookEvent event) throws ModelException
	{
		// The original row is used so the key values are the ones that were loaded, not any edited
		// values.
		IDataRow row = event.getOriginalDataRow();
		String sUrl = row.getValueAsString("URL");
		String sAdminUsername = row.getValueAsString("ADMIN_USERNAME");
		String sAdminPassword = row.getValueAsString("ADMIN_PASSWORD");
		String sUserName = row.getValueAsString("USERNAME");
		
		try
		{
			DBManipulation manipulation = DBManipulation.getDBManipulationFromUrlAndUsername(sUrl, sAdminUsername, sAdminPassword);
			List userList = manipulation.getUsers();
			if (userList != null)
			{
				// The drop runs only when the user currently exists; a name that is not listed is
				// ignored without an error.
				if (userList.indexOf(sUserName) >= 0)
				{
					manipulation.dropUserAndSchema(sUserName);
				}
			}
		}
		catch (Exception e)
		{
			throw new ModelException("delete failed!",e);
		}
	}
	
	/**
	 * Check if db manipulation database is a project x database. Therefore the required tables must be found.
	 * @param manipulation database manipulation
	 * @return true if required tables are found, otherwise false
	 * @throws Exception
	 */
	public static boolean isProjX(DBManipulation manipulation) throws Exception
	{
		String[] allTableNames = null;
		// Picks the name list whose case matches how the database stores identifiers.
		if (manipulation.isLowerCaseDatabase())
		{
			allTableNames = lowerCaseTableNames;
		}
		else
		{
			allTableNames = requiredTableNames;
		}
		
		List<Object[]> tableList = manipulation.getTablesAndViews(manipulation.getDefaultSchema(), allTableNames);
		// The schema counts as matching only when the number of entries returned equals the number
		// of required names; with eight required names, finding seven gives false.
		if (tableList.size() == allTableNames.length)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
}
