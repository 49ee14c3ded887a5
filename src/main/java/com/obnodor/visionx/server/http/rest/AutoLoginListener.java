/*
 * Logs the application in at once with a user name and password from a parameter array, then opens
 * an optional list of work screens. The constructor registers the instance for the
 * before-open-connection and after-login events only around the single loginImmediate call. A
 * finally block removes both registrations, so the callbacks act on that one login only.
 * beforeOpenConnection marks master connections with a bypass-login property, and afterLogin opens
 * each listed screen that is not yet open.
 */
package com.obnodor.visionx.server.http.rest;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.IBeforeOpenConnectionListener;
import com.obnodor.util.type.StringUtil;

import java.util.List;

import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.MasterConnection;

/**
 * Registers on the application to perform an auto login and optionally open the given
 * work screens.
 */
final class AutoLoginListener implements IBeforeOpenConnectionListener, IAfterLoginApplicationListener
{
    /**
     * Index 0 is the user name, index 1 the password and index 2 an optional semicolon-separated
     * screen list.
     */
    private Object[] loginParams;

    AutoLoginListener(ProjX application, Object[] loginParams)
    {
        this.loginParams = loginParams;
        
        // With a null user name nothing is registered and no login is attempted.
        if (loginParams[0] != null)
        {
            application.eventBeforeOpenConnection().addListener(this);
            application.eventAfterLogin().addListener(this);
            
            try
            {
                application.loginImmediate((String)loginParams[0], (String)this.loginParams[1]);
            }
            finally
            {
                // Removing in finally detaches the listener even when the login throws, so later
                // logins of the same application are not affected.
                application.eventAfterLogin().removeListener(this);
                application.eventBeforeOpenConnection().removeListener(this);
            }
        }
    }

    @Override
    public void beforeOpenConnection(ProjX pApplication, AbstractConnection pConnection) throws Throwable
    {
        if (pConnection instanceof MasterConnection)
        {
            // Only master connections get the bypass flag; other connection types pass through
            // unchanged.
            pConnection.setProperty("client.visionx.bypasslogin", "true");
        }
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void afterLogin(RemoteApplication pApplication) throws Throwable
    {
        if (!StringUtil.isEmpty((String)loginParams[2]))
        {
            // Example: "Orders;Customers" yields the two names Orders and Customers, which are
            // opened in that order.
            List<String> screens = StringUtil.separateList((String)loginParams[2], ";", false);
            
            ProjX projX = (ProjX)pApplication;
            
            for (String screen : screens)
            {
                // Screens that are already open are skipped rather than opened again.
                if (!projX.isOpen(screen))
                {
                    projX.openWorkScreen(screen);
                }
            }
        }
    }
}
