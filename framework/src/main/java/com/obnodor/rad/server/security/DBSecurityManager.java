/*
 * Authenticates users against a users table and fills, per session, the set of life-cycle classes
 * the user may open from an access-rules view. Validation and password change both run checkUser
 * first on the session's connection. getAccessController creates a controller, either the
 * configured class or a DefaultAccessController, then adds the rule rows that match the session's
 * simple client environment. Table and column names are mapped through DBObjects. Optional columns
 * are found from the result set metadata, so a schema without ACTIVE, VALID_FROM, VALID_TO or
 * ENVIRONMENT still works.
 */
package com.obnodor.rad.server.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashSet;
import java.util.Set;

import com.obnodor.rad.server.ISessionValidator;
import com.obnodor.rad.server.config.DBObjects;

import jvx.rad.server.ExpiredException;
import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;
import jvx.rad.server.InactiveException;

/**
 * The <code>DBSecurityManager</code> authenticates the users with the table <code>USERS</code>
 * (<code>USERNAME</code>, <code>PASSWORD</code> and, if present, <code>ACTIVE</code>,
 * <code>VALID_FROM</code>, <code>VALID_TO</code>) and reads the allowed life-cycle objects of a
 * user from the view <code>V_ACCESSRULES</code> (<code>USERNAME</code>, the class name in
 * <code>LIFECYCLENAME</code>, <code>CLASSNAME</code> or <code>WOSC_CLASSNAME</code>, and an
 * optional <code>ENVIRONMENT</code>). Passwords are stored as {@link #getEncryptedPassword}
 * gives them.
 */
public class DBSecurityManager extends AbstractDBSecurityManager
{
	/** the standard name of the users table. */
	public static final String TABLE_USERS = "USERS";
	
	/** the standard name of the access rules view. */
	public static final String VIEW_ACCESSRULES = "V_ACCESSRULES";
	
	/** the columns that may hold the class name of an access rule. */
	private static final String[] CLASSNAME_COLUMNS = {"LIFECYCLENAME", "CLASSNAME", "WOSC_CLASSNAME"};
	
	/**
	 * {@inheritDoc}
	 */
	public void validateAuthentication(ISession pSession) throws Exception
	{
		checkUser(pSession, getConnection(pSession));
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void changePassword(ISession pSession) throws Exception
	{
		Connection con = getConnection(pSession);
		
		// The user must pass the full check with the current password first, so a wrong old
		// password never reaches the update.
		checkUser(pSession, con);
		
		// getNewPassword throws for an empty new password or one equal to the current password.
		String sNew = getNewPassword(pSession);
		IConfiguration config = pSession.getConfig();
		
		PreparedStatement pstmt = con.prepareStatement("update " + DBObjects.getTableName(config, TABLE_USERS) 
				                                       + " set " + DBObjects.getColumnName(config, TABLE_USERS, "PASSWORD") + " = ?"
				                                       + " where " + DBObjects.getColumnName(config, TABLE_USERS, "USERNAME") + " = ?");
		
		try
		{
			// The new password is stored in the same encrypted form that checkUser compares
			// against, using the same configuration.
			pstmt.setString(1, getEncryptedPassword(config, sNew));
			pstmt.setString(2, pSession.getUserName());
			
			// Exactly one row must change; zero rows, e.g. a user deleted since the check, raise a
			// SecurityException.
			if (pstmt.executeUpdate() != 1)
			{
				throw new SecurityException("The password of user '" + pSession.getUserName() + "' was not changed!");
			}
			
			// An explicit commit is needed only without auto-commit; with auto-commit the update
			// is already committed.
			if (!con.getAutoCommit())
			{
				con.commit();
			}
		}
		finally
		{
			pstmt.close();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IAccessController getAccessController(ISession pSession) throws Exception
	{
		Connection con = getConnection(pSession);
		IConfiguration config = pSession.getConfig();
		
		// The controller is created, and a validating controller checks the session, before the
		// rules are queried, so a refusing validator fails this call even when the rules can not
		// be read.
		IAccessController controller = createAccessController(pSession);
		
		PreparedStatement pstmt = null;
		ResultSet res;
		
		try
		{
			pstmt = con.prepareStatement("select distinct * from " + DBObjects.getTableName(config, VIEW_ACCESSRULES) 
					                     + " where " + DBObjects.getColumnName(config, VIEW_ACCESSRULES, "USERNAME") + " = ?");
			pstmt.setString(1, pSession.getUserName());
			
			res = pstmt.executeQuery();
		}
		catch (SQLException se)
		{
			// The statement is closed here because this path returns before the later finally
			// block.
			if (pstmt != null)
			{
				pstmt.close();
			}
			
			//no access rules: every life-cycle object is allowed
			return null;
		}
		
		try
		{
			// The rules are read inside try so that the result set and statement are closed even
			// when configureAccessController throws for a missing class name column.
			configureAccessController(getSimpleEnvironmentName(pSession), config, controller, res);
			
			return controller;
		}
		finally
		{
			res.close();
			pstmt.close();
		}
	}
	
	/**
	 * Creates the access controller of a session: an instance of the class
	 * <code>/application/securitymanager/accesscontroller</code>, or a {@link DefaultAccessController}.
	 * A controller that is an {@link ISessionValidator} validates the session.
	 * 
	 * @param pSession the session
	 * @return the access controller without access rules
	 * @throws Exception if the access controller can not be created or refuses the session
	 */
	protected IAccessController createAccessController(ISession pSession) throws Exception
	{
		String sClass = pSession.getConfig().getProperty("/application/securitymanager/accesscontroller");
		
		if (sClass == null || sClass.trim().length() == 0)
		{
			return new DefaultAccessController();
		}
		
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		
		// Uses the same loader order as createSecurityManager; the cast throws ClassCastException
		// for a class that does not implement IAccessController.
		IAccessController controller = (IAccessController)Class.forName(sClass.trim(), true, loader != null ? loader : getClass().getClassLoader())
		                                                       .getConstructor().newInstance();
		
		// A validator gets the session and this manager before any rule is added, and may throw to
		// refuse the session.
		if (controller instanceof ISessionValidator)
		{
			((ISessionValidator)controller).validate(pSession, this);
		}
		
		return controller;
	}
	
	/**
	 * Gets the simple name of the client environment of a session: the session property
	 * <code>client.environment</code> without details, e.g. <code>MOBILE</code> for
	 * <code>MOBILE:react(dev)</code>.
	 * 
	 * @param pSession the session
	 * @return the environment name, or <code>null</code> if not set
	 */
	public static String getSimpleEnvironmentName(ISession pSession)
	{
		Object oEnv = pSession.getProperty("client.environment");
		
		if (oEnv == null)
		{
			return null;
		}
		
		String sEnv = oEnv.toString();
		
		int iPos = sEnv.indexOf(':');
		
		// The colon cut runs first, so a '(' after the colon is already gone; e.g.
		// "MOBILE:react(dev)" becomes "MOBILE", and "desktop(swing)" becomes "desktop" and then
		// "DESKTOP".
		if (iPos >= 0)
		{
			sEnv = sEnv.substring(0, iPos);
		}
		
		iPos = sEnv.indexOf('(');
		
		if (iPos >= 0)
		{
			sEnv = sEnv.substring(0, iPos);
		}
		
		return sEnv.trim().toUpperCase();
	}
	
	/**
	 * Adds the life-cycle objects of access rules to an access controller. Rules with an
	 * environment apply only to that environment.
	 * 
	 * @param pEnvironmentName the simple environment name of the session, or <code>null</code>
	 * @param pConfig the application configuration
	 * @param pController the access controller
	 * @param pResult the access rules
	 * @throws SQLException if the rules can not be read
	 */
	public static void configureAccessController(String pEnvironmentName, IConfiguration pConfig, IAccessController pController, 
			                                     ResultSet pResult) throws SQLException
	{
		ResultSetMetaData meta = pResult.getMetaData();
		
		Set<String> liColumns = new HashSet<String>();
		
		for (int i = 1; i <= meta.getColumnCount(); i++)
		{
			// Labels are kept in upper case so the lookups below do not depend on the letter case
			// the database reports.
			liColumns.add(meta.getColumnLabel(i).toUpperCase());
		}
		
		String sClassColumn = null;
		
		// The loop tries LIFECYCLENAME, then CLASSNAME, then WOSC_CLASSNAME, each after name
		// mapping, and stops at the first one present in the result.
		for (int i = 0; i < CLASSNAME_COLUMNS.length && sClassColumn == null; i++)
		{
			String sColumn = DBObjects.getColumnName(pConfig, VIEW_ACCESSRULES, CLASSNAME_COLUMNS[i]).toUpperCase();
			
			if (liColumns.contains(sColumn))
			{
				sClassColumn = sColumn;
			}
		}
		
		if (sClassColumn == null)
		{
			throw new SQLException("The access rules have no class name column!");
		}
		
		String sEnvColumn = DBObjects.getColumnName(pConfig, VIEW_ACCESSRULES, "ENVIRONMENT").toUpperCase();
		
		// Without an environment column, every rule applies to every environment.
		boolean bEnv = liColumns.contains(sEnvColumn);
		
		while (pResult.next())
		{
			String sClass = pResult.getString(sClassColumn);
			
			if (sClass != null)
			{
				String sEnv = bEnv ? pResult.getString(sEnvColumn) : null;
				
				// A rule applies when it has no environment, when the session has none, or when
				// both match ignoring case and surrounding spaces; e.g. rule "mobile " with
				// session "MOBILE" is added, while rule "WEB" with session "MOBILE" is skipped.
				if (sEnv == null || pEnvironmentName == null || sEnv.trim().equalsIgnoreCase(pEnvironmentName))
				{
					pController.addAccess(sClass.trim());
				}
			}
		}
	}
	
	/**
	 * Checks the user of a session: known, correct password, active and valid today.
	 * 
	 * @param pSession the session
	 * @param pConnection the connection
	 * @throws Exception if the user may not log in
	 */
	private void checkUser(ISession pSession, Connection pConnection) throws Exception
	{
		String sUser = pSession.getUserName();
		
		if (sUser == null || sUser.length() == 0)
		{
			throw new SecurityException("User name is missing!");
		}
		
		IConfiguration config = pSession.getConfig();
		
		// All columns are selected so that the optional columns can be detected from the metadata
		// afterwards.
		PreparedStatement pstmt = pConnection.prepareStatement("select * from " + DBObjects.getTableName(config, TABLE_USERS) 
				                                               + " where " + DBObjects.getColumnName(config, TABLE_USERS, "USERNAME") + " = ?");
		
		try
		{
			pstmt.setString(1, sUser);
			
			ResultSet res = pstmt.executeQuery();
			
			try
			{
				if (!res.next())
				{
					throw new SecurityException("User '" + sUser + "' not found!");
				}
				
				String sStored = res.getString(DBObjects.getColumnName(config, TABLE_USERS, "PASSWORD"));
				String sGiven = getEncryptedPassword(config, pSession.getPassword());
				
				// A null stored password accepts only a null or empty given password; otherwise
				// both strings must be equal. E.g. stored null with given "" passes, while stored
				// "abc" with given null fails.
				if (sStored == null ? sGiven != null && sGiven.length() > 0 : !sStored.equals(sGiven))
				{
					throw new SecurityException("Invalid password for '" + sUser + "'!");
				}
				
				Set<String> liColumns = new HashSet<String>();
				ResultSetMetaData meta = res.getMetaData();
				
				for (int i = 1; i <= meta.getColumnCount(); i++)
				{
					liColumns.add(meta.getColumnLabel(i).toUpperCase());
				}
				
				String sActive = DBObjects.getColumnName(config, TABLE_USERS, "ACTIVE");
				
				if (liColumns.contains(sActive.toUpperCase()))
				{
					String sValue = res.getString(sActive);
					
					// Only N or false in any case, or exactly 0, mark a user inactive; null, empty
					// and every other value count as active.
					if ("N".equalsIgnoreCase(sValue) || "false".equalsIgnoreCase(sValue) || "0".equals(sValue))
					{
						throw new InactiveException("User '" + sUser + "' is not active!");
					}
				}
				
				// Both date checks use this one instant.
				long lNow = System.currentTimeMillis();
				
				String sValidFrom = DBObjects.getColumnName(config, TABLE_USERS, "VALID_FROM");
				
				if (liColumns.contains(sValidFrom.toUpperCase()))
				{
					Timestamp tsFrom = res.getTimestamp(sValidFrom);
					
					// A null date means no limit. A start in the future raises InactiveException,
					// while a past end raises ExpiredException, so callers can tell the two cases
					// apart.
					if (tsFrom != null && tsFrom.getTime() > lNow)
					{
						throw new InactiveException("User '" + sUser + "' is not valid yet!");
					}
				}
				
				String sValidTo = DBObjects.getColumnName(config, TABLE_USERS, "VALID_TO");
				
				if (liColumns.contains(sValidTo.toUpperCase()))
				{
					Timestamp tsTo = res.getTimestamp(sValidTo);
					
					if (tsTo != null && tsTo.getTime() < lNow)
					{
						throw new ExpiredException("User '" + sUser + "' has expired!");
					}
				}
			}
			finally
			{
				res.close();
			}
		}
		finally
		{
			pstmt.close();
		}
	}
	
}	// DBSecurityManager
