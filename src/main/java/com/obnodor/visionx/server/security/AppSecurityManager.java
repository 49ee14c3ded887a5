/*
 * Wraps the application's configured security manager and decides for each session whether to
 * delegate to it or to handle the call itself. The decision rests on string flags kept as session
 * properties, read with Boolean.parseBoolean, so a missing property counts as false. VisionX and
 * embedded logins trigger a migration check during authentication. VisionX logins also skip
 * credential checks and delegated logout, and may not change or reset passwords. Access control
 * comes either from database access rules or from a reloading wrapper around the delegate's
 * controller.
 */
package com.obnodor.visionx.server.security;

import com.obnodor.rad.server.security.AbstractDBSecurityManager;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.rad.server.security.IAccessController;
import com.obnodor.rad.server.security.ISecurityManager;
import com.obnodor.rad.server.security.reset.IResetPasswordManager;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.server.migration.DBMigrationManager;
import com.obnodor.visionx.server.object.LicenseAccess;

import jvx.rad.server.ISession;

/**
 * Hold the application specific security manager and checks if an application was already migrated.
 */
public class AppSecurityManager implements ISecurityManager, IResetPasswordManager
{

	/** the configured original security manager. */
	private ISecurityManager securityManager;

	/**
	 * The constructor.
	 * @param pSecurityManager the original security manager
	 */
	public AppSecurityManager(ISecurityManager pSecurityManager)
	{
		// May be null; several methods then take their own branch.
		securityManager = pSecurityManager;
	}

	/**
	 * {@inheritDoc}
	 */
	public void validateAuthentication(ISession pSession) throws Exception
	{
		// The license checks run first, for every login, before any session-specific branch.
		LicenseAccess license = LicenseAccess.getInstance();

		// Check license if not done yet
		license.checkTrial();

        // Check license if not done yet
		license.updateLicense();

		// Connects and perform necessary upgrades on the application
		if (isEmbeddedLogin(pSession) || isVisionXLogin(pSession))
		{
			// Runs before any credential check or connection, so the application is migrated
			// before it is used.
			DBMigrationManager.checkApplication(securityManager, pSession);
		}

		// VisionX logins, and any login without a delegate, get no credential check; with a
		// DBSecurityManager only a connection for the session is opened.
		if (isVisionXLogin(pSession) || securityManager == null)
		{
			// perform a login without credential check
			if (securityManager instanceof DBSecurityManager)
			{
				((DBSecurityManager)securityManager).getConnection(pSession);
			}
		}
		else
		{
			// In the first two branches the delegate's validateAuthentication is not called.
			if (Boolean.parseBoolean((String)pSession.getProperty("client.coderlent")))
			{
			    // The session's lifecycle object becomes IsolatedLCO; getAccessController adds
			    // access to the same class for sessions with this flag.
			    pSession.setProperty("client.lifecyclename", IsolatedLCO.class.getName());
			}
			else if (Boolean.parseBoolean((String)pSession.getProperty("client.visionx.bypasslogin")) &&
    	             "VisionX".equals(pSession.getPassword()) && !StringUtil.isEmpty(pSession.getUserName()))
    		{
    		    // Login is bypassed: the credentials are not validated, the password and the bypass flag are cleared.
    		    pSession.setProperty("client.password", null);
    		    pSession.setProperty("client.visionx.bypasslogin", null);

    		    // A connection is opened for the session only if the manager has none yet.
    		    if (securityManager instanceof AbstractDBSecurityManager && ((AbstractDBSecurityManager)securityManager).getConnection() == null)
    		    {
    		        ((AbstractDBSecurityManager)securityManager).getConnection(pSession);
    		    }
    		}
			else
			{
				// All remaining logins are checked by the delegate.
				securityManager.validateAuthentication(pSession);
			}
		}
	}

	/**
     * {@inheritDoc}
     */
	public void changePassword(ISession pSession) throws Exception
	{
		// Only VisionX logins are refused here, and only when a delegate exists.
		if (isVisionXLogin(pSession) && securityManager != null)
		{
			throw new SecurityException("It is not allowed to change the password!");
		}

		securityManager.changePassword(pSession);
	}

	/**
	 * {@inheritDoc}
	 */
	public IAccessController getAccessController(ISession pSession) throws Exception
	{
	    // a user that VisionX switched to gets the application's access rules, also in the embedded application
	    if ((isVisionXLogin(pSession) || isEmbeddedLogin(pSession)) && !Boolean.parseBoolean((String)pSession.getProperty("client.visionx.byvisionx")) 
	        || securityManager == null)
		{
		    // Reached for VisionX or embedded logins without the byvisionx flag, or whenever there
		    // is no delegate, because && binds tighter than ||; only a DBSecurityManager delegate
		    // yields a controller here.
		    if (securityManager instanceof DBSecurityManager)
			{
			    // access rules are loaded from the database
				return new DBAccessRulesController(pSession, (DBSecurityManager)securityManager);
			}
		}
		else
		{
			// Otherwise the delegate's controller is wrapped so that a denied class causes the
			// controller to be fetched again.
			IAccessController accessController = new ReloadingAccessController(this, securityManager, pSession);

			if (Boolean.parseBoolean((String)pSession.getProperty("client.coderlent")))
			{
			    // Matches the IsolatedLCO lifecycle set for the same sessions in
			    // validateAuthentication.
			    accessController.addAccess(IsolatedLCO.class.getName());
			}

			return accessController;
		}

		// The database-rules branch with a delegate that is not a DBSecurityManager ends here with
		// null.
		return null;
	}

	/**
     * {@inheritDoc}
     */
	public void logout(ISession pSession)
	{
		// VisionX logins are never logged out at the delegate.
		if (!isVisionXLogin(pSession) && securityManager != null)
		{
			securityManager.logout(pSession);
		}
	}

	/**
	 * {@inheritDoc}
	 */
    public void release()
    {
        securityManager.release();
    }


	/**
     * {@inheritDoc}
     */
	public void resetPassword(ISession pSession) throws Exception
	{
	    // instanceof is false for null, so a missing delegate is refused too, as are VisionX
	    // logins.
	    if (!(securityManager instanceof IResetPasswordManager) ||
	        (isVisionXLogin(pSession) && securityManager != null))
	    {
	        throw new SecurityException("It is not allowed to reset the password!");
	    }

	    ((IResetPasswordManager)securityManager).resetPassword(pSession);
	}

	/**
	 * Gets if the current login comes from the application launcher (or VisionX internal).
	 * @param pSession the current session
	 * @return <code>true</code> if it comes from VisionX login, <code>false</code> otherwise
	 */
    public static boolean isVisionXLogin(ISession pSession)
	{
	    // Missing property gives parseBoolean(null), which is false.
	    return Boolean.parseBoolean((String)pSession.getProperty("client.visionx.applogin"));
	}

    /**
     * Gets if the current login comes from an embedded environment.
     * @param pSession the current session
     * @return <code>true</code> if it comes from an embedded environment, <code>false</code> otherwise
     */
    public static boolean isEmbeddedLogin(ISession pSession)
    {
        return Boolean.parseBoolean((String)pSession.getProperty("client.visionx.embedded"));
    }

    /**
	 * Sets that the current login comes from the application launcher.
	 * @param pSession the current session
	 */
    public static void setVisionXLogin(ISession pSession)
	{
	    pSession.setProperty("client.visionx.applogin", "true");
	}

    /**
     * Sets that the current login comes from an embedded environment.
     * @param pSession the current session
     */
    public static void setEmbeddedLogin(ISession pSession)
    {
        pSession.setProperty("client.visionx.embedded", "true");
    }


}
