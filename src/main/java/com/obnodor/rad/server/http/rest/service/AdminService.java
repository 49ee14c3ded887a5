/*
 * Keeps a static registry of POST actions for the admin route, keyed first by application name and
 * then by action name, and hands the matching delegate to the inherited request handling through
 * getDelegate. register, unregister and getDelegate all lock the same map, so a lookup never sees
 * a half-made change from another thread. The registry is separate from the one in UserService, so
 * the same action name can be registered in both without conflict.
 */
package com.obnodor.rad.server.http.rest.service;

import java.util.HashMap;
import java.util.Map;

/**
 * The <code>AdminService</code> calls the administrative actions of applications (route
 * <code>/&lt;application&gt;/_admin/&lt;action&gt;[/&lt;parameter&gt;]</code>), e.g. the QR code login.
 * Actions are registered per application and action name.
 */
public class AdminService extends AbstractCustomService
{
	/** the registered actions by application name and action name. */
	private static final Map<String, Map<String, ICustomServicePostDelegate>> DELEGATES = new HashMap<String, Map<String, ICustomServicePostDelegate>>();
	
	/**
	 * Registers an action. An action which is already registered with the same name for the
	 * application is replaced.
	 * 
	 * @param pApplicationName the application name
	 * @param pAction the action name
	 * @param pDelegate the action
	 */
	public static void register(String pApplicationName, String pAction, ICustomServicePostDelegate pDelegate)
	{
		// HashMap would accept null keys and values, so they are rejected here; a stored null
		// delegate could not be told apart from a missing action in getDelegate.
		if (pApplicationName == null || pAction == null || pDelegate == null)
		{
			throw new IllegalArgumentException("Application name, action and delegate are required!");
		}
		
		synchronized (DELEGATES)
		{
			Map<String, ICustomServicePostDelegate> mpActions = DELEGATES.get(pApplicationName);
			
			if (mpActions == null)
			{
				mpActions = new HashMap<String, ICustomServicePostDelegate>();
				DELEGATES.put(pApplicationName, mpActions);
			}
			
			mpActions.put(pAction, pDelegate);
		}
	}
	
	/**
	 * Unregisters an action. Nothing happens if another delegate is registered for the action.
	 * 
	 * @param pApplicationName the application name
	 * @param pAction the action name
	 * @param pDelegate the registered action
	 */
	public static void unregister(String pApplicationName, String pAction, ICustomServicePostDelegate pDelegate)
	{
		synchronized (DELEGATES)
		{
			Map<String, ICustomServicePostDelegate> mpActions = DELEGATES.get(pApplicationName);
			
			// The identity check lets a caller remove only its own delegate: if A registered
			// "login" and B later replaced it, A's unregister leaves B in place.
			if (mpActions != null && mpActions.get(pAction) == pDelegate)
			{
				mpActions.remove(pAction);
				
				// The emptied inner map is dropped so that applications without actions leave no
				// entries behind.
				if (mpActions.isEmpty())
				{
					DELEGATES.remove(pApplicationName);
				}
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ICustomServicePostDelegate getDelegate(String pApplicationName, String pAction)
	{
		synchronized (DELEGATES)
		{
			Map<String, ICustomServicePostDelegate> mpActions = DELEGATES.get(pApplicationName);
			
			// Yields null both for an unknown application and for an unknown action of a known
			// application.
			return mpActions != null ? mpActions.get(pAction) : null;
		}
	}
	
}	// AdminService
