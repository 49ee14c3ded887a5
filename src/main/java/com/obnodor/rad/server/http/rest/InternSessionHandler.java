/*
 * Keeps the live applications of clients in a map guarded by its own lock and keyed by a generated
 * client id, and closes applications that are no longer active. Storing a launcher first sweeps
 * out all inactive containers, then registers the new one with a timeout converted to
 * milliseconds. Looking up an inactive container removes it, disposes its launcher and throws a
 * session-expired error. Removing an inactive one disposes it and returns null. The map is changed
 * only under the lock, while disposing always happens after the lock is released.
 */
package com.obnodor.rad.server.http.rest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jvx.rad.remote.SessionExpiredException;

/**
 * The {@link InternSessionHandler} stores the applications of the clients in its own table instead
 * of the HTTP session, e.g. for clients which don't keep cookies. The client id identifies the
 * application. Applications which timed out are closed when they are requested, and when a new
 * application is stored.
 */
public class InternSessionHandler implements ISessionHandler
{
	/** used to identify InternSessionHandler client identifiers. */
	public static final String PREFIX = "ISx-";
	
	/** the default timeout (in minutes) if the application configures none. */
	private static final int DEFAULT_TIMEOUT = 30;
	
	/** the application containers by client id. */
	private Map<Object, ApplicationResource.ApplicationContainer> hmpContainer = new HashMap<Object, ApplicationResource.ApplicationContainer>();
	
	/**
	 * Creates a new instance of <code>InternSessionHandler</code>.
	 */
	public InternSessionHandler()
	{
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object setLauncher(ApplicationResource pResource, MobileLauncher pLauncher)
	{
		// The sweep runs before the new entry is added, so each new login also cleans up
		// applications that timed out.
		closeInactive(pResource);
		
		// The prefix marks ids made by this handler; a launcher with the same unique name replaces
		// the earlier entry.
		Object oClientId = PREFIX + pLauncher.getUniqueName();
		
		int iTimeout = pResource.getApplication().getSessionTimeout(pLauncher);
		
		// A timeout of zero or less means none is configured, so 30 minutes is used, which is 30 *
		// 60000 = 1,800,000 ms; the long literal keeps the multiplication from overflowing.
		if (iTimeout <= 0)
		{
			iTimeout = DEFAULT_TIMEOUT;
		}
		
		ApplicationResource.ApplicationContainer cont = new ApplicationResource.ApplicationContainer(pLauncher);
		// minutes to milliseconds
		cont.setTimeout(iTimeout * 60000L);
		
		synchronized (hmpContainer)
		{
			pResource.debug("Use intern session for application with clientId [", oClientId, "]");
			
			hmpContainer.put(oClientId, cont);
		}
		
		return oClientId;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ApplicationResource.ApplicationContainer getContainer(ApplicationResource pResource, Object pClientId)
	{
		ApplicationResource.ApplicationContainer cont;
		
		boolean bCloseIdle;
		
		synchronized (hmpContainer)
		{
			cont = hmpContainer.get(pClientId);
			
			// An unknown id gives null, and an active container is returned as it is; only
			// inactive ones go on to be closed.
			if (cont == null || cont.isActive())
			{
				return cont;
			}
			
			hmpContainer.remove(pClientId);
			
			// isValid tells an idle container that timed out apart from one that became invalid,
			// and only the log and exception text depend on it.
			bCloseIdle = cont.isValid();
		}
		
		// The container is already out of the map, so disposing outside the lock cannot race with
		// another lookup of the same id.
		dispose(cont);
		
		String sMessage = bCloseIdle ? "Closed idle application!" : "Closed invalid application!";
		
		pResource.debug(sMessage, " ID = ", pClientId, " - ", pResource.getRequest().getResourceRef());
		
		// The caller always gets an exception for an expired application, never the stale
		// container.
		throw new SessionExpiredException(sMessage);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ApplicationResource.ApplicationContainer removeContainer(ApplicationResource pResource, Object pClientId)
	{
		ApplicationResource.ApplicationContainer cont;
		
		synchronized (hmpContainer)
		{
			cont = hmpContainer.remove(pClientId);
		}
		
		// An active container is handed back to the caller; an inactive one is disposed here and
		// reported as null.
		if (cont != null && !cont.isActive())
		{
			// the container is no longer active, so it's closed and not returned
			dispose(cont);
			
			return null;
		}
		
		return cont;
	}
	
	/**
	 * Removes and closes all applications which are no longer active.
	 * 
	 * @param pResource the application resource
	 */
	private void closeInactive(ApplicationResource pResource)
	{
		List<ApplicationResource.ApplicationContainer> liClose = new ArrayList<ApplicationResource.ApplicationContainer>();
		
		synchronized (hmpContainer)
		{
			for (Iterator<Map.Entry<Object, ApplicationResource.ApplicationContainer>> it = hmpContainer.entrySet().iterator(); it.hasNext();)
			{
				Map.Entry<Object, ApplicationResource.ApplicationContainer> entry = it.next();
				
				// Entries are removed through the iterator, because removing from the map while
				// iterating it would fail.
				if (!entry.getValue().isActive())
				{
					it.remove();
					
					liClose.add(entry.getValue());
					
					pResource.debug("Closed inactive application! ID = ", entry.getKey());
				}
			}
		}
		
		// disposing may take a while, so it's done without the lock
		for (ApplicationResource.ApplicationContainer cont : liClose)
		{
			dispose(cont);
		}
	}
	
	/**
	 * Disposes the launcher of a container. Errors are ignored, because the application is gone
	 * anyway.
	 * 
	 * @param pContainer the container
	 */
	private void dispose(ApplicationResource.ApplicationContainer pContainer)
	{
		if (pContainer.launcher != null)
		{
			try
			{
				pContainer.launcher.dispose();
			}
			catch (Throwable th)
			{
				// ignore
			}
		}
	}
	
}	// InternSessionHandler
