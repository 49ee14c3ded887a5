/*
 * Loads the work screens and role names of the logged-in user from the application database and
 * stores them on the session at login. validate picks a database access, either set explicitly or
 * taken from the security manager's session connection. It then runs getAvailableWorkScreens and
 * getAvailableRoles and turns each screen into a {caption, className} pair. The queries are built
 * by overridable statement methods, with every table and column name mapped through DBObjects, and
 * they read the user name of the current SessionContext session. getAvailableMetaData deserializes
 * the stored MetaData of all screens, for any user.
 */
package com.obnodor.apps.server.object;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import com.obnodor.rad.persist.jdbc.DBAccess;
import com.obnodor.rad.remote.UniversalSerializer;
import com.obnodor.rad.server.ISessionValidator;
import com.obnodor.rad.server.config.DBObjects;
import com.obnodor.rad.server.security.AbstractDBSecurityManager;
import com.obnodor.rad.server.security.ISecurityManager;

import jvx.rad.persist.MetaData;
import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;

/**
 * The {@link DBWorkScreenAccess} reads the work screens, roles and meta data that a user may use
 * from the application database: the work screens of the table <code>WORKSCREENS</code> that are
 * assigned (<code>ROLE_WOSC</code>) to a role (<code>ROLES</code>) of the user
 * (<code>V_USERROLES</code>). Sub classes change the statements. Table and column names are mapped
 * with {@link DBObjects}.<br>
 * <br>
 * As the access controller of the application's security manager, it sets the work screens
 * (<code>{caption, className}</code>, the caption with the menu structure before a <code>/</code>)
 * and the roles of the user as the session properties <code>workscreens</code> and
 * <code>roles</code>, and allows the life-cycle objects of the access rules.
 */
public class DBWorkScreenAccess extends DBWorkScreenAccessController implements IWorkScreenAccess, ISessionValidator
{
	/** the work screen table. */
	private static final String WORKSCREENS = "WORKSCREENS";
	
	/** the user roles view. */
	private static final String USERROLES = "V_USERROLES";
	
	/** the database access. */
	private DBAccess dbAccess;
	
	/**
	 * Creates a new {@link DBWorkScreenAccess}.
	 */
	public DBWorkScreenAccess()
	{
	}
	
	/**
	 * Sets the database access.
	 * 
	 * @param pDBAccess the database access
	 */
	public void setDBAccess(DBAccess pDBAccess)
	{
		// Once this is set, validate no longer derives an access from the security manager.
		dbAccess = pDBAccess;
	}
	
	/**
	 * Gets the database access.
	 * 
	 * @return the database access
	 */
	public DBAccess getDBAccess()
	{
		return dbAccess;
	}
	
	/**
	 * Gets whether the work screen classes are checked: only screens whose class can be loaded are
	 * returned.
	 * 
	 * @return <code>true</code> to check the classes
	 */
	public boolean isEnvironmentCheckEnabled()
	{
		// Always true here; a subclass that returns false skips the class lookup in
		// getAvailableWorkScreens and lists every row.
		return true;
	}
	
	/**
	 * Sets the work screens and roles of the user as session properties, read through the
	 * connection of the security manager if no database access is set. Without the menu tables,
	 * they stay unset.
	 * 
	 * @param pSession the new session
	 * @param pSecurityManager the security manager that authenticated the user
	 * @throws Exception if the work screens or roles can not be read
	 */
	public void validate(ISession pSession, ISecurityManager pSecurityManager) throws Exception
	{
		// The access is derived only once: after the first validate, the field keeps that
		// connection for every later call, including reload, which passes no security manager.
		if (dbAccess == null && pSecurityManager instanceof AbstractDBSecurityManager)
		{
			dbAccess = DBAccess.getDBAccess(((AbstractDBSecurityManager)pSecurityManager).getConnection(pSession));
		}
		
		String[][] screens;
		String[] roles;
		
		// Only SQLException is swallowed; any other exception from the queries reaches the caller
		// and fails the validation.
		try
		{
			// Both queries take the user name and configuration from the current SessionContext
			// session, not from pSession.
			screens = getAvailableWorkScreens();
			roles = getAvailableRoles();
		}
		catch (SQLException se)
		{
			//no menu tables: no menu from the database
			return;
		}
		
		// One entry per screen, in query order (SEQUENCE), each holding {caption, className}.
		String[][] menu = new String[screens.length][];
		
		for (int i = 0; i < screens.length; i++)
		{
			String sText = screens[i][2];
			String sMenu = screens[i][4];
			
			// Element 2 supplies the text, element 4 the menu prefix and element 0 the class name.
			// For example, text Orders with menu Sales gives Sales/Orders; if either is null, the
			// caption is the text alone, which may be null.
			menu[i] = new String[] {sText == null || sMenu == null ? sText : sMenu + "/" + sText, screens[i][0]};
		}
		
		// Both properties are replaced as a whole, so reload overwrites the values set at login.
		pSession.setProperty("workscreens", menu);
		pSession.setProperty("roles", roles);
	}
	
	/**
	 * Sets the work screens and roles of the current session's user again, as {@link #validate} sets
	 * them at the login.
	 * 
	 * @throws Exception if the work screens or roles can not be read
	 */
	public void reload() throws Exception
	{
		// A null security manager means dbAccess must already be set, by setDBAccess or by an
		// earlier validate.
		validate(SessionContext.getCurrentSession(), null);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[][] getAvailableWorkScreens() throws Exception
	{
		ISession session = SessionContext.getCurrentSession();
		IConfiguration config = getConfig(session);
		
		// The order of these names fixes the result set positions 1 to 6 read below, since the
		// default statement selects them in this order.
		String[] columns = {DBObjects.getColumnName(config, WORKSCREENS, "CLASSNAME"), 
						    DBObjects.getColumnName(config, WORKSCREENS, "TEXT"), 
						    DBObjects.getColumnName(config, WORKSCREENS, "SIDEBAR_TEXT"), 
						    DBObjects.getColumnName(config, WORKSCREENS, "MENU_STRUCTURE"), 
						    DBObjects.getColumnName(config, WORKSCREENS, "IMAGE"), 
						    DBObjects.getColumnName(config, WORKSCREENS, "SIDEBAR_IMAGE")};
		
		List<String[]> liScreens = new ArrayList<String[]>();
		List<String> liClasses = new ArrayList<String>();
		
		// The calling thread's context loader is used for the class check; searchClass falls back
		// to this class's loader when it is null.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		// try-with-resources closes the result set and the statement even when a row fails; the
		// connection is not closed here.
		try (PreparedStatement stmt = getAvailableWorkScreensStatement(session, config, columns); 
			 ResultSet res = stmt.executeQuery())
		{
			// Rows arrive ordered by SEQUENCE, so for a class name that appears in several rows,
			// the first row wins.
			while (res.next())
			{
				String sClassName = res.getString(1);
				
				// Rows without a class name, and later rows for a class already taken, are
				// skipped.
				if (sClassName == null || liClasses.contains(sClassName))
				{
					continue;
				}
				
				if (isEnvironmentCheckEnabled())
				{
					try
					{
						// A class that cannot be found in this environment drops the row instead
						// of failing the whole list.
						searchClass(sClassName, loader);
					}
					catch (Exception e)
					{
						// not available in this environment
						continue;
					}
				}
				
				WorkScreenConfig wsc = new WorkScreenConfig();
				wsc.setClassName(sClassName);
				wsc.setText(res.getString(2));
				wsc.setSideBarText(res.getString(3));
				wsc.setMenuStructure(res.getString(4));
				wsc.setImage(res.getString(5));
				wsc.setSideBarImage(res.getString(6));
				
				// Duplicate detection uses the class name read from the row, even if prepareConfig
				// changes the config's class name.
				prepareConfig(session, wsc);
				
				liClasses.add(sClassName);
				liScreens.add(wsc.getContent());
			}
		}
		
		// Returns an empty array when the user has no screens.
		return liScreens.toArray(new String[liScreens.size()][]);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String[] getAvailableRoles() throws Exception
	{
		ISession session = SessionContext.getCurrentSession();
		IConfiguration config = getConfig(session);
		
		List<String> liRoles = new ArrayList<String>();
		
		try (PreparedStatement stmt = getAvailableRolesStatement(session, config, DBObjects.getColumnName(config, USERROLES, "ROLENAME")); 
			 ResultSet res = stmt.executeQuery())
		{
			while (res.next())
			{
				String sRole = res.getString(1);
				
				// Null and repeated role names are dropped, keeping the order in which roles were
				// first seen.
				if (sRole != null && !liRoles.contains(sRole))
				{
					liRoles.add(sRole);
				}
			}
		}
		
		return liRoles.toArray(new String[liRoles.size()]);
	}
	
	/**
	 * Gets the meta data of the work screens that store one (column <code>METADATA</code> of the
	 * work screen table, serialized), by work screen class.
	 * 
	 * @return the meta data by class name
	 * @throws Exception if the meta data can not be read
	 */
	@Override
	public Hashtable<String, MetaData> getAvailableMetaData() throws Exception
	{
		ISession session = SessionContext.getCurrentSession();
		IConfiguration config = getConfig(session);
		
		Hashtable<String, MetaData> htMetaData = new Hashtable<String, MetaData>();
		
		UniversalSerializer serializer = new UniversalSerializer();
		
		// Unlike the other queries, this one has no user parameter and reads the row of every
		// screen.
		try (PreparedStatement stmt = getAvailableMetaDataStatement(session, config, 
												DBObjects.getColumnName(config, WORKSCREENS, "CLASSNAME"), 
												DBObjects.getColumnName(config, WORKSCREENS, "METADATA")); 
			 ResultSet res = stmt.executeQuery())
		{
			while (res.next())
			{
				String sClassName = res.getString(1);
				byte[] byData = res.getBytes(2);
				
				// Rows lacking a class name or serialized data are skipped; data that deserializes
				// to anything other than MetaData is ignored as well.
				if (sClassName != null && byData != null)
				{
					Object oMetaData = serializer.read(new DataInputStream(new ByteArrayInputStream(byData)));
					
					if (oMetaData instanceof MetaData)
					{
						// A later row for the same class name replaces the earlier entry.
						htMetaData.put(sClassName, (MetaData)oMetaData);
					}
				}
			}
		}
		
		return htMetaData;
	}
	
	/**
	 * Creates the statement for the work screens of the user (parameter 1 is the user name).
	 * 
	 * @param pSession the session
	 * @param pConfig the configuration of the application
	 * @param pColumnNames the selected columns
	 * @return the statement
	 * @throws Exception if the statement can not be created
	 */
	protected PreparedStatement getAvailableWorkScreensStatement(ISession pSession, IConfiguration pConfig, String... pColumnNames) throws Exception
	{
		String sRoleWosc = DBObjects.getTableName(pConfig, "ROLE_WOSC");
		String sRoles = DBObjects.getTableName(pConfig, "ROLES");
		
		StringBuilder sbColumns = new StringBuilder();
		
		for (int i = 0; i < pColumnNames.length; i++)
		{
			if (i > 0)
			{
				sbColumns.append(", ");
			}
			
			// Every selected column is qualified with the alias w of the work screen table; for
			// example, CLASSNAME and TEXT become w.CLASSNAME, w.TEXT.
			sbColumns.append("w.").append(pColumnNames[i]);
		}
		
		// The exists subquery joins the screen to the role assignment, the role, and the user role
		// view by role name, so a screen granted through several roles still comes back as one
		// row.
		PreparedStatement stmt = dbAccess.getConnection().prepareStatement(
			"select " + sbColumns 
			+ " from " + DBObjects.getTableName(pConfig, WORKSCREENS) + " w"
			+ " where exists (select 1 from " + sRoleWosc + " rw, " + sRoles + " r, " + DBObjects.getTableName(pConfig, USERROLES) + " ur"
			+ " where rw." + DBObjects.getColumnName(pConfig, "ROLE_WOSC", "WOSC_ID") + " = w." + DBObjects.getColumnName(pConfig, WORKSCREENS, "ID")
			+ " and rw." + DBObjects.getColumnName(pConfig, "ROLE_WOSC", "ROLE_ID") + " = r." + DBObjects.getColumnName(pConfig, "ROLES", "ID")
			+ " and r." + DBObjects.getColumnName(pConfig, "ROLES", "NAME") + " = ur." + DBObjects.getColumnName(pConfig, USERROLES, "ROLENAME")
			+ " and ur." + DBObjects.getColumnName(pConfig, USERROLES, "USERNAME") + " = ?)"
			+ " order by w." + DBObjects.getColumnName(pConfig, WORKSCREENS, "SEQUENCE"));
		
		// With no session the parameter is SQL NULL, which equals nothing, so the query returns no
		// rows.
		stmt.setString(1, pSession == null ? null : pSession.getUserName());
		
		return stmt;
	}
	
	/**
	 * Creates the statement for the roles of the user (parameter 1 is the user name).
	 * 
	 * @param pSession the session
	 * @param pConfig the configuration of the application
	 * @param pColumnNames the selected columns
	 * @return the statement
	 * @throws Exception if the statement can not be created
	 */
	protected PreparedStatement getAvailableRolesStatement(ISession pSession, IConfiguration pConfig, String... pColumnNames) throws Exception
	{
		PreparedStatement stmt = dbAccess.getConnection().prepareStatement(
			"select " + formatColumns(pColumnNames) 
			+ " from " + DBObjects.getTableName(pConfig, USERROLES)
			+ " where " + DBObjects.getColumnName(pConfig, USERROLES, "USERNAME") + " = ?");
		
		stmt.setString(1, pSession == null ? null : pSession.getUserName());
		
		return stmt;
	}
	
	/**
	 * Creates the statement for the meta data of the work screens.
	 * 
	 * @param pSession the session
	 * @param pConfig the configuration of the application
	 * @param pColumnNames the selected columns
	 * @return the statement
	 * @throws Exception if the statement can not be created
	 */
	protected PreparedStatement getAvailableMetaDataStatement(ISession pSession, IConfiguration pConfig, String... pColumnNames) throws Exception
	{
		return dbAccess.getConnection().prepareStatement(
			"select " + formatColumns(pColumnNames) + " from " + DBObjects.getTableName(pConfig, WORKSCREENS));
	}
	
	/**
	 * Changes the configuration of a work screen before it is sent to the client.
	 * 
	 * @param pSession the session
	 * @param pConfig the work screen configuration
	 */
	protected void prepareConfig(ISession pSession, WorkScreenConfig pConfig)
	{
		// the configuration is sent as read
	}
	
	/**
	 * Checks that a work screen class exists.
	 * 
	 * @param pClassName the class name
	 * @param pClassLoader the class loader
	 * @throws Exception if the class is not available
	 */
	protected void searchClass(String pClassName, ClassLoader pClassLoader) throws Exception
	{
		// initialize false loads the class without running its static initializers.
		Class.forName(pClassName, false, pClassLoader == null ? getClass().getClassLoader() : pClassLoader);
	}
	
	/**
	 * Formats column names as comma separated list for a select.
	 * 
	 * @param pColumnNames the column names
	 * @return the list, e.g. <code>ID, NAME</code>
	 */
	protected String formatColumns(String... pColumnNames)
	{
		// A null array yields an empty string.
		return pColumnNames == null ? "" : String.join(", ", pColumnNames);
	}
	
	/**
	 * Gets the configuration of a session.
	 * 
	 * @param pSession the session or <code>null</code>
	 * @return the configuration or <code>null</code>
	 */
	private static IConfiguration getConfig(ISession pSession)
	{
		// A null session gives a null configuration rather than an exception.
		return pSession == null ? null : pSession.getConfig();
	}
	
}	// DBWorkScreenAccess
