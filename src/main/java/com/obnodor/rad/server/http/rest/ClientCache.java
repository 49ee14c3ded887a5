package com.obnodor.rad.server.http.rest;

import com.obnodor.rad.server.http.rest.ApplicationResource.ApplicationContainer;
import com.obnodor.util.ThreadHandler;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * The <code>ClientCache</code> manages all clients that currently exists.
 */
public final class ClientCache
{
    /** the instance. */
    private static ClientCache instance;
    
    /** check delay. */
    private static final long CHECK_DELAY = 30 * 1000;
    
    /** the cache. */
    private Hashtable<Object, ApplicationContainer> htClients = 
        new Hashtable<Object, ApplicationContainer>();
    
    /** checker. */
    private Thread thCheckTimeout = null;
    
    /**
     * Creates a new instance of <code>ClientCache</code>.
     */
    private ClientCache()
    {
        
    }
    
    /**
     * Gets the instance.
     * 
     * @return the instance.
     */
    public static ClientCache getInstance()
    {
        // The instance is created lazily on first call and shared from then on.
        if (instance == null)
        {
            instance = new ClientCache();
        }
        
        return instance;
    }

    /**
     * Adds a client to the cache.
     * 
     * @param pClientId the client id
     * @param pContainer the container
     * @return the client
     */
    public ApplicationContainer put(Object pClientId, ApplicationContainer pContainer)
    {
        // The previous container for this id is returned only if it is still valid. Replacing an
        // expired one yields null. Adding a client also makes sure the checker thread runs.
        ApplicationContainer cont = htClients.put(pClientId, pContainer);
        startTimeoutCheck();
        
        if (isValid(cont))
        {
            return cont;
        }
        else 
        {
            return null;
        }
    }
    
    /**
     * Gets a client from the cache.
     * 
     * @param pClientId the id
     * @return the client
     */
    public ApplicationContainer get(Object pClientId)
    {
        // Expired entries are hidden here but left in the table. Only the checker thread removes
        // them. This lookup does not refresh the last access time.
        ApplicationContainer cont = htClients.get(pClientId);
        
        if (isValid(cont))
        {
            return cont;
        }
        else 
        {
            return null;
        }
    }
    
    /**
     * Checks, if the given client is valid.
     * 
     * @param pContainer the client to check
     * @return <code>true</code> if the client is valid
     */
    private boolean isValid(ApplicationContainer pContainer)
    {
        if (pContainer == null)
        {
            return false;
        }
        
        return pContainer.isValid();
    }
    
    /**
     * Remove a client from the cache.
     * 
     * @param pClientId the client id
     * @return the client
     */
    public ApplicationContainer remove(Object pClientId)
    {
        // The checker is started here as well, so removals also revive a stopped sweep.
        startTimeoutCheck();
        
        ApplicationContainer cont = htClients.remove(pClientId);
        
        if (isValid(cont))
        {
            return cont;
        }
        else 
        {
            return null;
        }
    }
    
    /**
     * Starts the timeout check.
     */
    private void startTimeoutCheck()
    {
        // A new checker thread is started only when ThreadHandler reports the current one as
        // stopped, so at most one is started per call.
        if (ThreadHandler.isStopped(thCheckTimeout))
        {
            thCheckTimeout = new Thread(new Check());
            thCheckTimeout.setName("ClientCache - Check");
            thCheckTimeout.start();
        }
    }
    
    /**
     * The <code>Check</code> checks the cache for invalid entries and removes them.
     */
    private class Check implements Runnable
    {
        /** {@inheritDoc} */
        @SuppressWarnings("unchecked")
        public void run()
        {
            try
            {
                while (!ThreadHandler.isStopped(thCheckTimeout))
                {
                    // The sweep runs every 30000 ms, so an expired entry can stay in the table for
                    // up to about 30 seconds.
                    Thread.sleep(CHECK_DELAY);
                    
                    // Iterating a clone keeps concurrent put and remove calls from breaking the
                    // iteration. The clone is shallow, so validity is checked on the live
                    // containers.
                    Hashtable<Object, ApplicationContainer> htClone = (Hashtable<Object, ApplicationContainer>)htClients.clone();
                    
                    Map.Entry<Object, ApplicationContainer> entry;
                    
                    for (Iterator<Map.Entry<Object, ApplicationContainer>> it = htClone.entrySet().iterator(); it.hasNext();)
                    {
                        entry = it.next();
                        
                        if (!isValid(entry.getValue()))
                        {
                            htClients.remove(entry.getKey());
                        }
                    }
                    
                    htClone = null;
                }
            }
            catch (InterruptedException ie)
            {
                //interrupted
            }
        }
    }
}
