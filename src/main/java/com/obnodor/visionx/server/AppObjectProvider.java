/*
 * Supplies server objects per session and swaps in replacements on lookup. For a VisionX login, a
 * database work-screen access object is replaced by a WorkScreenAccess that shares its DBAccess. A
 * lookup of "helpStore" that yields no HelpStore creates one. Each replacement is stored back into
 * the session, so later lookups return it unchanged. Class loading goes to the AppManager of the
 * application name given to the constructor.
 */
package com.obnodor.visionx.server;

import com.obnodor.apps.server.object.DBWorkScreenAccess;
import com.obnodor.apps.server.object.HelpStore;
import com.obnodor.rad.server.DefaultObjectProvider;
import com.obnodor.rad.server.Server;
import com.obnodor.visionx.server.object.WorkScreenAccess;
import com.obnodor.visionx.server.security.AppSecurityManager;

import jvx.rad.server.ISession;

/**
 * The <code>AppObjectProvider</code> provides the server objects of a VisionX application and replaces
 * work-screen access objects for VisionX logins.
 */
public class AppObjectProvider extends DefaultObjectProvider
{
    /** the name of the VisionX application. */
    private String appName;
    
    /**
     * Constructor.
     * @param pServer server instance
     * @param pAppName the VisionX application name
     */
    protected AppObjectProvider(Server pServer, String pAppName)
    {
        super(pServer);
        appName = pAppName;
        
        // Unregisters this provider from the server's session manager, so it gets no session
        // listener callbacks.
        pServer.getSessionManager().removeSessionListener(this);
    }
    
    @Override
    public Object getObject(ISession pSession, String pName) throws Throwable
    {
        // Locking on the session makes check-and-replace one step, so two concurrent lookups
        // cannot each create and store a different replacement.
        synchronized (pSession)
        {
            Object result = super.getObject(pSession, pName);
            
            // The WorkScreenAccess test stops a stored replacement from being wrapped again on a
            // later lookup.
            if (pName != null && result instanceof DBWorkScreenAccess && !(result instanceof WorkScreenAccess)
                && AppSecurityManager.isVisionXLogin(pSession))
            {
                WorkScreenAccess access = new WorkScreenAccess();
                
                access.setDBAccess(((DBWorkScreenAccess)result).getDBAccess());
                
                super.putObject(pSession, pName, access);
                
                result = access;
            }
            else if (!(result instanceof HelpStore) && "helpStore".equals(pName))
            {
                Object helpStore = new HelpStore();
                
                super.putObject(pSession, pName, helpStore);
                
                result = helpStore;
            }
            
            return result;
        }
    }

    @Override
    public ClassLoader getClassLoader(ISession pSession)
    {
        AppManager appMgr = AppManager.getInstance(appName);
        // build runs on every request for the loader, before the server class loader is read.
        appMgr.build();

        return appMgr.getServerClassLoader();
    }
}	// AppObjectProvider
