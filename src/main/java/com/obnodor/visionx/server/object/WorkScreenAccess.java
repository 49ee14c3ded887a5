/*
 * Builds the workscreen, role and metadata queries for a project over the WORKSCREENS and ROLES
 * tables, whose names are resolved through DBObjects. The constructor reads the session's
 * client.coderlent property and loads a language-specific translation map. When coderlent is true,
 * each query gets "where 1 = 2" and so returns no rows. prepareConfig uses the translation map to
 * label configurations that have no menu structure as hidden.
 */
package com.obnodor.visionx.server.object;

import com.obnodor.apps.server.object.DBWorkScreenAccess;
import com.obnodor.apps.server.object.WorkScreenConfig;
import com.obnodor.apps.server.util.LifeCycleUtil;
import com.obnodor.rad.server.config.DBObjects;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Properties;

import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;
import jvx.rad.server.SessionContext;
import jvx.rad.util.TranslationMap;

/**
 * The {@code WorkScreenAccess} provides access to the workscreens of a vision X project.
 * 
 * @see DBWorkScreenAccess 
 */
public final class WorkScreenAccess extends DBWorkScreenAccess
{
	/** the workscreens table name. */
	protected static final String TABLE_WORKSCREENS = "WORKSCREENS";
	
	/** the roles table name. */
	protected static final String TABLE_ROLES = "ROLES";

	/** the translation map. */
	private TranslationMap translationMap;
	
	/** use coderlent license? */
	private boolean coderLent;
	
	/**
	 * Create new WorkScreenAccess.
	 */
	public WorkScreenAccess()
	{
		ISession session = SessionContext.getCurrentSession();
		
		if (session != null)
		{
			// An absent property gives parseBoolean(null), which is false; without a session
			// coderLent also stays false.
			coderLent = Boolean.parseBoolean((String)session.getProperty("client.coderlent"));		
		}
		
		// Language used to choose the translation resource, e.g. "de" loads
		// translation_server_de.xml.
		String language = LifeCycleUtil.getLanguage(session);
		
		String resource = "/com/obnodor/visionx/translation_server_" + language + ".xml";
		
		InputStream stream = ResourceUtil.getResourceAsStream(resource);
		
		// If no resource exists for the language, translationMap stays null and prepareConfig uses
		// the untranslated text.
		if (stream != null)
		{
			Properties props;
			
			try
			{
				props = new Properties();
				
				props.loadFromXML(stream);
				
				translationMap = new TranslationMap();
				translationMap.setAsProperties(props);
				translationMap.setLanguage(language);
				translationMap.setResourcePath(resource);
			}
			catch (Exception e)
			{
				LoggerFactory.getInstance(WorkScreenAccess.class).error(e);
				
				// On a load failure the partly built map is discarded so that callers fall back to
				// untranslated text.
				translationMap = null;
			}
		}
	}
 	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isEnvironmentCheckEnabled()
	{
		return false;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PreparedStatement getAvailableWorkScreensStatement(ISession aSession, IConfiguration aConfig, 
			                                                     String... aColumnNames) throws Exception
	{
		//always load the sequence to enable a sorting
		aColumnNames = ArrayUtil.add(aColumnNames, DBObjects.getColumnName(aConfig, TABLE_WORKSCREENS, "SEQUENCE"));
		
		Connection conn = getDBAccess().getConnection();
		// Sorts by SEQUENCE, MENU_STRUCTURE and TEXT; SEQUENCE was appended to the column list
		// above because with select distinct many databases require order-by columns to be
		// selected.
		PreparedStatement prepStmt = conn.prepareStatement("select distinct " + formatColumns(aColumnNames) 
			  			   + " from "
			  			   + DBObjects.getTableName(aConfig, TABLE_WORKSCREENS)
			  			   + (coderLent ? " where 1 = 2" : "")
			  			   + " order by " + DBObjects.getColumnName(aConfig, TABLE_WORKSCREENS, "SEQUENCE") + ", " 
			  			                  + DBObjects.getColumnName(aConfig, TABLE_WORKSCREENS, "MENU_STRUCTURE") + ", " 
			  			                  + DBObjects.getColumnName(aConfig, TABLE_WORKSCREENS, "TEXT"));

		return prepStmt;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PreparedStatement getAvailableRolesStatement(ISession aSession, IConfiguration aConfig, 
			                                               String... aColumnNames) throws Exception
	{
		// Aliases the caller's array, so the replacement below also changes the caller's column
		// names.
		String[] columnNames = aColumnNames;
		
		//select the role name column from the name column of the roles table
		String roleName = DBObjects.getColumnName(aConfig, "V_USERROLES", "ROLENAME");
		
		if (columnNames != null)
		{
			String roleColumn = DBObjects.getColumnName(aConfig, TABLE_ROLES, "NAME");
			
			for (int i = 0; i < columnNames.length; i++)
			{
				// For example, if ROLENAME and NAME resolve unchanged, the column becomes "NAME
				// ROLENAME": the roles table's name selected under the view's role name, which the
				// order by then uses.
				if (roleName.equals(columnNames[i]))
				{
					columnNames[i] = roleColumn + " " + roleName;
				}
			}
		}
		
		Connection conn = getDBAccess().getConnection();
		PreparedStatement prepStmt = conn.prepareStatement("select distinct " + formatColumns(columnNames) 
			  			   + " from " 
                           + DBObjects.getTableName(aConfig, TABLE_ROLES) 
			  			   + (coderLent ? " where 1 = 2" : "")
                           + " order by "+ roleName); 
		return prepStmt;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected PreparedStatement getAvailableMetaDataStatement(ISession aSession, IConfiguration aConfig,
			                                                  String... aColumnNames) throws Exception
	{
		Connection conn = getDBAccess().getConnection();
		// Metadata query on the workscreens table, without ordering.
		PreparedStatement prepStmt = conn.prepareStatement("select distinct " + formatColumns(aColumnNames) 
			  			   + " from " 
			  			   + DBObjects.getTableName(aConfig, TABLE_WORKSCREENS)
			  			   + (coderLent ? " where 1 = 2" : ""));

		return prepStmt;
	}
	
	/**
	 * Sets the menu structure of the workscreen to "Hidden", if no menu structure is available.
	 * 
	 * @param aSession the current session
	 * @param aConfig the workscreen configuration
	 */
	protected void prepareConfig(ISession aSession, WorkScreenConfig aConfig)
	{
		// Empty or missing menu structures get "<Hidden>", translated when a map was loaded.
		if (StringUtil.isEmpty(aConfig.getMenuStructure()))
		{
			String hiddenMenu = "<Hidden>";
			
			if (translationMap != null)
			{
				hiddenMenu = translationMap.translate(hiddenMenu);
			}
			
			aConfig.setMenuStructure(hiddenMenu);
		}
	}
}
