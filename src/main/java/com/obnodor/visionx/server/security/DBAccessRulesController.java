/*
 * Fills the inherited work-screen access rules from the V_ACCESSRULES database view through the
 * connection of the given DBSecurityManager. The constructor captures the configuration and
 * environment name and validates work-screen access. The rules are loaded on the first isAllowed
 * or find call. isAllowed also reloads them whenever the superclass denies a class, so rules added
 * to the database take effect within the running session.
 */
package com.obnodor.visionx.server.security;

import com.obnodor.apps.server.object.DBWorkScreenAccessController;
import com.obnodor.rad.server.config.DBObjects;
import com.obnodor.rad.server.security.DBSecurityManager;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.visionx.server.object.WorkScreenAccess;

import java.sql.ResultSet;
import java.sql.Statement;

import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;

/**
 * The access controller for an app that loads its access rules from the database.
 */
final class DBAccessRulesController extends DBWorkScreenAccessController
{

    /** the original security manager. */
    private DBSecurityManager securityManager;

    /** the environment name for this client. */
    private String environmentName;

    /** the configuration. */
    private IConfiguration configuration;

    /** whether the access rules were loaded. */
    private boolean loaded;

    /**
     * Creates the DB access controller for the given session.
     * @param pSession the session
     * @param pManager the security manager
     * @throws Exception if the work screens or roles can not be read
     */
    DBAccessRulesController(ISession pSession, DBSecurityManager pManager) throws Exception
    {
        securityManager = pManager;
        configuration = pSession.getConfig();
        // Passed to configureAccessController on every load.
        environmentName = DBSecurityManager.getSimpleEnvironmentName(pSession);
        
        // the work screens and roles of the menu, as the work screen access of a VisionX login reads them
        new WorkScreenAccess().validate(pSession, pManager);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAllowed(String pClassName)
    {
        // Loads on first use, and reloads when the current rules deny the class.
        if (!loaded || !super.isAllowed(pClassName))
        {
            loadAccessRules();
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    public String find(ClassLoader pClassLoader, String pName)
    {
        if (!loaded)
        {
            loadAccessRules();
        }

        return super.find(pClassLoader, pName);
    }

    /**
     * Loads the access rules from database.
     */
    private void loadAccessRules()
    {
        // Clears the previous rules so a reload replaces them instead of adding to them.
        resetAccess();
        Statement stmt = null;

        // Set before the query, so find does not retry after a failed load; isAllowed still
        // reloads on the next denial.
        loaded = true;

        try
        {
            stmt = securityManager.getConnection().createStatement();
            // The table name is resolved through DBObjects for this configuration; distinct drops
            // duplicate rule rows.
            ResultSet result = stmt.executeQuery("select distinct * from " + DBObjects.getTableName(configuration, "V_ACCESSRULES"));

            try
            {
                // Copies the rule rows into this controller for the captured environment name.
                DBSecurityManager.configureAccessController(environmentName, configuration, this, result);
            }
            finally
            {
                // The result set is closed before the statement in the outer finally.
                CommonUtil.close(result);
            }
        }
        catch (Exception e)
        {
            // Wrapped unchecked because isAllowed and find declare no checked exceptions.
            throw new RuntimeException(e);
        }
        finally
        {
            // Closed on every path; the connection itself stays with the security manager.
            CommonUtil.close(stmt);
        }
    }
}
