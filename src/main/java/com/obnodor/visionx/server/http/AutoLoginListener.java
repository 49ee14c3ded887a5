/*
 * Logs in automatically with a three-slot array: slot 0 is the user name, slot 1 the password and
 * slot 2 a semicolon-separated list of work-screen class names. The constructor registers the
 * listener only when a user name is present. The first master connection then gets the bypass
 * property and the credentials, and it adds the after-login listener when slot 2 is not empty.
 * After login, each listed screen is opened if authentication was automatic. An auto-login failure
 * instead removes the listeners, so no screen is opened.
 */
package com.obnodor.visionx.server.http;

import com.obnodor.apps.projx.ProjX;
import com.obnodor.apps.projx.event.type.app.IAutoLoginExceptionListener;
import com.obnodor.apps.projx.event.type.app.IBeforeOpenConnectionListener;
import com.obnodor.util.type.StringUtil;

import jvx.rad.application.genui.RemoteApplication;
import jvx.rad.application.genui.event.type.application.IAfterLoginApplicationListener;
import jvx.rad.remote.AbstractConnection;
import jvx.rad.remote.MasterConnection;

/**
 * The {@link AutoLoginListener} helps to auto login with the loginData.
 */
final class AutoLoginListener implements IAutoLoginExceptionListener, IBeforeOpenConnectionListener, IAfterLoginApplicationListener
{
    /** the loginData */
    private Object[] loginData;
    
    /**
     * @param projX the projX in which the listeners will be added
     * @param loginData the loginData
     */
    AutoLoginListener(ProjX projX, Object[] loginData)
    {
        this.loginData = loginData;
        
        // With a null user name nothing is registered, so the instance stays inert and slots 1 and
        // 2 are never read.
        if (loginData[0] != null)
        {
            projX.getLauncher().setParameter("Application.Login.username", (String)loginData[0]);                    
            projX.eventBeforeOpenConnection().addListener(this);
            projX.eventAutoLoginException().addListener(this);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void beforeOpenConnection(ProjX projX, AbstractConnection connection) throws Throwable
    {
        if (connection instanceof MasterConnection)
        {
            // Only a master connection consumes the listener, so other connection types pass
            // through with it still registered.
            projX.eventBeforeOpenConnection().removeListener(this);
            
            connection.setProperty("client.visionx.bypasslogin", "true");
                
            connection.setUserName((String)loginData[0]);
            connection.setPassword((String)loginData[1]);
        
            // The after-login step is wired only when screens are requested; an empty list skips
            // it.
            if (!StringUtil.isEmpty((String)loginData[2]))
            {
                projX.eventAfterLogin().addListener(this);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void autoLoginException(ProjX projX, MasterConnection connection, Throwable throwable) throws Throwable
    {
        // On a failed auto-login both listeners are dropped, so afterLogin never opens the
        // requested screens.
        projX.eventAutoLoginException().removeListener(this);        
        projX.eventAfterLogin().removeListener(this);
    }

    /**
     * {@inheritDoc}
     */
    public void afterLogin(RemoteApplication application) throws Throwable
    {
        ((ProjX)application).eventAutoLoginException().removeListener(this);        
        application.eventAfterLogin().removeListener(this);
        
        // For slot 2 "a.B;c.D", two work screens are opened, a.B first and then c.D.
        if (((ProjX)application).isAutomaticAuthenticated())
        {
            for (String className : StringUtil.separateList((String)loginData[2], ";", false))
            {
                ((ProjX)application).openWorkScreen(className);
            }
        }
    }
}
