/*
 * Keeps mobile launchers per HTTP servlet session. Each launcher is wrapped in an
 * ApplicationResource.ApplicationContainer and put in a Hashtable stored under the session
 * attribute "launcher", keyed by the client id that setLauncher returns. getContainer and
 * removeContainer look that id up in the table of the current request's session, so an id only
 * resolves within the session that stored it. Every table access is synchronized on the session
 * object, and an inactive container is dropped from the table and its launcher disposed when it is
 * next looked up.
 */
package com.obnodor.rad.server.http.rest;

import java.util.Hashtable;

import jvx.rad.remote.SessionExpiredException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.restlet.ext.servlet.ServletUtils;

/**
 * The {@link HttpSessionHandler} is internal used to store and remove applications based on a HTTP
 * session.
 */
public class HttpSessionHandler implements ISessionHandler
{
    
    /** used to identify HttpSessionHandler ClientIdentifier. */
    public static final String PREFIX = "HSx-";
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object setLauncher(ApplicationResource pResource, MobileLauncher pLauncher)
    {
        // getSession(true) creates a session when the client has none yet, so the session is never
        // null here.
        HttpServletRequest httpRequest = ServletUtils.getRequest(pResource.getRequest());
        HttpSession session = httpRequest.getSession(true);
        
        // Ids are the prefix plus the launcher's unique name; a repeated name replaces the earlier
        // container when put below.
        Object oClientId = PREFIX + pLauncher.getUniqueName();
        
        // Locking on the session serialises concurrent requests of one session that read or create
        // the shared table.
        synchronized (session)
        {
            pResource.debug("Use session ID [", session.getId(), "] for application with clientId [", oClientId, "]");

            // associate the application with the client id
            @SuppressWarnings("unchecked")
            Hashtable<Object, ApplicationResource.ApplicationContainer> htLauncher = (Hashtable<Object, ApplicationResource.ApplicationContainer>)session.getAttribute("launcher");
            
            // Only the first launcher stored in a session creates the table, so the custom timeout
            // is applied once per session.
            if (htLauncher == null)
            {
                htLauncher = new Hashtable<Object, ApplicationResource.ApplicationContainer>();
                session.setAttribute("launcher", htLauncher);
                
                // check for custom session timeout
                int iTimeout = pResource.getApplication().getSessionTimeout(pLauncher);
                
                if (iTimeout > 0)
                {
                    pResource.debug("Set custom session timeout to ", iTimeout, " minute(s).");
                    // The configured timeout is in minutes and the servlet interval in seconds: 30
                    // becomes 1800.
                    session.setMaxInactiveInterval(iTimeout * 60);
                }
            }
            
            ApplicationResource.ApplicationContainer cont = new ApplicationResource.ApplicationContainer(pLauncher);
            // The container timeout is in milliseconds, taken from the session's current interval:
            // 1800 s gives 1,800,000 ms.
            cont.setTimeout(session.getMaxInactiveInterval() * 1000);
            htLauncher.put(oClientId, cont);
        }
        
        return oClientId;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationResource.ApplicationContainer getContainer(ApplicationResource pResource, Object pClientId)
    {
        ApplicationResource.ApplicationContainer cont = null;
        
        HttpServletRequest httpRequest = ServletUtils.getRequest(pResource.getRequest());
        HttpSession session = httpRequest.getSession(true);
        
        MobileLauncher lnDestroy = null;
        boolean bCloseIdle = false;
        
        synchronized (session)
        {
            @SuppressWarnings("unchecked")
            Hashtable<Object, ApplicationResource.ApplicationContainer> htLauncher = (Hashtable<Object, ApplicationResource.ApplicationContainer>)session.getAttribute("launcher");
            
            // No table means nothing was stored in this session, so an unknown id yields null
            // rather than an exception.
            if (htLauncher == null)
            {
                // no containers
                return null;
            }
            
            cont = htLauncher.get(pClientId);
            
            if (cont != null)
            {
                if (!cont.isActive())
                {
                    htLauncher.remove(pClientId);
                    
                    // The launcher is kept so that it can be disposed after the lock is released,
                    // keeping dispose out of the synchronized block.
                    lnDestroy = cont.launcher;
                    // Selects the message below: a still valid but inactive container is reported
                    // as idle, any other as invalid.
                    bCloseIdle = cont.isValid();
                    
                    cont = null;
                }
                else
                {
                    // Each successful lookup refreshes the container timeout from the session
                    // interval.
                    cont.setTimeout(session.getMaxInactiveInterval() * 1000);
                }
            }
        }
        
        if (lnDestroy != null)
        {
            try 
            { 
                // Dispose failures are swallowed so the caller still receives the expiry
                // exception.
                lnDestroy.dispose(); 
            } 
            catch (Throwable th) 
            {
                // ignore
            }
            
            String sMessage;
            
            if (bCloseIdle)
            {
                sMessage = "Closed idle application!";
            }
            else
            {
                sMessage = "Closed invalid application!";
            }

            pResource.debug(sMessage, " ID = ", pClientId, " - ", pResource.getRequest().getResourceRef());

            // A closed application surfaces as SessionExpiredException, while null is returned
            // only for ids not in the table.
            throw new SessionExpiredException(sMessage);
        }
        
        return cont;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public ApplicationResource.ApplicationContainer removeContainer(ApplicationResource pResource, Object pClientId)
    {
        HttpServletRequest httpRequest = ServletUtils.getRequest(pResource.getRequest());
        
        HttpSession session = httpRequest.getSession(true);
        
        synchronized (session)
        {
            @SuppressWarnings("unchecked")
            Hashtable<Object, ApplicationResource.ApplicationContainer> htLauncher = (Hashtable<Object, ApplicationResource.ApplicationContainer>)session.getAttribute("launcher");
            
            if (htLauncher != null)
            {
                ApplicationResource.ApplicationContainer cont = htLauncher.remove(pClientId);
                
                // An inactive container is still removed from the table and disposed here, but
                // not returned.
                if (cont != null && !cont.isActive())
                {
                    try
                    {
                        cont.launcher.dispose();
                    }
                    catch (Throwable th)
                    {
                        // ignore
                    }
                    
                    // the container is no longer active, so it's not returned
                    return null;
                }
                
                // An active container is only taken out of the table; its launcher is not disposed
                // here.
                return cont;
            }
            
            return null;
        }
    }
}
