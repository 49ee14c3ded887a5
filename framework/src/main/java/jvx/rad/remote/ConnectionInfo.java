/*
 * Holds the session id, application name, timeout and a property map, plus the set of names
 * changed since the last request. takeChangedProperties hands out the pending changes and clears
 * them. applyServerProperties replaces the map with the server's values while keeping pending
 * client changes and the password, then fires an event on the owner for each difference. The state
 * methods synchronize on the instance, so the caller, the alive thread and background call threads
 * can share one.
 */
package jvx.rad.remote;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The <code>ConnectionInfo</code> is the client side state of one connection that an
 * {@link IConnection} needs to talk with the server: the connection (session) id, the application
 * name, the session timeout and the connection properties. Properties set by the client are sent
 * to the server with the next request; the server sends back the properties of the session.
 */
public class ConnectionInfo
{
	/** the connection whose listeners get the properties that the server changed, or <code>null</code>. */
	private final AbstractConnection owner;
	
	/** the id of the session on the server, or <code>null</code> if not open. */
	private Object connectionId;
	
	/** the application name. */
	private String applicationName;
	
	/** the session timeout in seconds, or <code>null</code> to use the server default. */
	private Integer timeout;
	
	/** the connection properties. */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	
	/** the names of the properties changed since the last request. */
	private final Set<String> changedProperties = new LinkedHashSet<String>();
	
	/**
	 * Creates a new <code>ConnectionInfo</code>.
	 * 
	 * @param pOwner the connection whose listeners get the properties that the server changed
	 */
	public ConnectionInfo(AbstractConnection pOwner)
	{
		// The owner may be null; server properties are then applied without any events.
		owner = pOwner;
	}
	
	/**
	 * Gets the id of the session on the server.
	 * 
	 * @return the connection id, or <code>null</code> if the connection is not open
	 */
	public synchronized Object getConnectionId()
	{
		return connectionId;
	}
	
	/**
	 * Sets the id of the session on the server.
	 * 
	 * @param pConnectionId the connection id, or <code>null</code> when the connection is closed
	 */
	public synchronized void setConnectionId(Object pConnectionId)
	{
		connectionId = pConnectionId;
	}
	
	/**
	 * Gets the application name.
	 * 
	 * @return the application name
	 */
	public synchronized String getApplicationName()
	{
		return applicationName;
	}
	
	/**
	 * Sets the application name.
	 * 
	 * @param pApplicationName the application name
	 */
	public synchronized void setApplicationName(String pApplicationName)
	{
		applicationName = pApplicationName;
	}
	
	/**
	 * Gets the session timeout.
	 * 
	 * @return the timeout in seconds (<code>-1</code> for no timeout), or <code>null</code> for the
	 *         server default
	 */
	public synchronized Integer getTimeout()
	{
		return timeout;
	}
	
	/**
	 * Sets the session timeout.
	 * 
	 * @param pTimeout the timeout in seconds (<code>-1</code> for no timeout), or <code>null</code>
	 *                 for the server default
	 */
	public synchronized void setTimeout(Integer pTimeout)
	{
		timeout = pTimeout;
	}
	
	/**
	 * Sets a property and marks it for the transfer to the server.
	 * 
	 * @param pName the property name
	 * @param pValue the value, or <code>null</code> to remove the property
	 * @return the previous value
	 */
	public synchronized Object setProperty(String pName, Object pValue)
	{
		Object oOld;
		
		if (pValue == null)
		{
			// Null removes the key instead of storing null, so the map never holds null values and
			// a null from getProperty always means unset.
			oOld = properties.remove(pName);
		}
		else
		{
			oOld = properties.put(pName, pValue);
		}
		
		// The name is recorded even if the value is unchanged or the key was absent; a removal is
		// recorded too, so it is sent as a null value.
		changedProperties.add(pName);
		
		return oOld;
	}
	
	/**
	 * Gets a property.
	 * 
	 * @param pName the property name
	 * @return the value, or <code>null</code> if not set
	 */
	public synchronized Object getProperty(String pName)
	{
		return properties.get(pName);
	}
	
	/**
	 * Gets a copy of all properties.
	 * 
	 * @return the properties
	 */
	public synchronized Map<String, Object> getProperties()
	{
		// A copy, so callers can neither change the map nor see later changes.
		return new LinkedHashMap<String, Object>(properties);
	}
	
	/**
	 * Gets the properties changed since the last request and forgets the changes. A removed
	 * property has the value <code>null</code>.
	 * 
	 * @return the changed properties
	 */
	public synchronized Map<String, Object> takeChangedProperties()
	{
		// A HashMap, so the change order is not kept. Example: setting "a" to 1 and then to null
		// leaves "a" changed but absent, so the result is {a=null}.
		Map<String, Object> mpChanged = new HashMap<String, Object>();
		
		for (String sName : changedProperties)
		{
			mpChanged.put(sName, properties.get(sName));
		}
		
		// Cleared inside the same lock, so a change made by another thread after this point goes
		// with the next request instead of being lost.
		changedProperties.clear();
		
		return mpChanged;
	}
	
	/**
	 * Takes the properties that the server sent back, and tells the listeners of the owner
	 * each property that changed.
	 * 
	 * @param pProperties the properties of the server session, or <code>null</code> to keep all
	 */
	public void applyServerProperties(Map<String, Object> pProperties)
	{
		// Old and new states are copied under the lock, but the listeners run after it is
		// released, since this method itself is not synchronized.
		Map<String, Object> mpOld = getProperties();
		
		takeServerProperties(pProperties);
		
		if (owner != null)
		{
			Map<String, Object> mpNew = getProperties();
			
			// The union of names reports additions and removals: old {a=1, b=2} and new {b=3, c=4}
			// give a 1→null, b 2→3 and c null→4.
			Set<String> stNames = new LinkedHashSet<String>(mpOld.keySet());
			stNames.addAll(mpNew.keySet());
			
			for (String sName : stNames)
			{
				Object oOld = mpOld.get(sName);
				Object oNew = mpNew.get(sName);
				
				if (oOld != oNew && (oOld == null || !oOld.equals(oNew)))
				{
					owner.firePropertyChanged(sName, oOld, oNew);
				}
			}
		}
	}
	
	/**
	 * Takes the properties that the server sent back. Properties that the client changed in the
	 * meantime stay as the client set them.
	 * 
	 * @param pProperties the properties of the server session, or <code>null</code> to keep all
	 */
	private synchronized void takeServerProperties(Map<String, Object> pProperties)
	{
		// A null map leaves all properties unchanged, so no events follow.
		if (pProperties == null)
		{
			return;
		}
		
		// Pending client values are saved before the map is cleared so they win over the server's;
		// changedProperties stays as it is, so they still go with the next request.
		Map<String, Object> mpPending = new HashMap<String, Object>();
		
		for (String sName : changedProperties)
		{
			mpPending.put(sName, properties.get(sName));
		}
		
		// Saved before the clear so the client keeps its password when the server's map lacks one.
		Object oPassword = properties.get(IConnectionConstants.PASSWORD);
		
		properties.clear();
		
		for (Map.Entry<String, Object> entry : pProperties.entrySet())
		{
			// Null values from the server are skipped, so the map still never holds null.
			if (entry.getValue() != null)
			{
				properties.put(entry.getKey(), entry.getValue());
			}
		}
		
		//the password is never sent back, the client keeps its own
		if (oPassword != null && !pProperties.containsKey(IConnectionConstants.PASSWORD))
		{
			// Restored only when the server's map has no password key at all.
			properties.put(IConnectionConstants.PASSWORD, oPassword);
		}
		
		// Applied last: if the client set the user name to "b" after a request was sent and the
		// server answers "a", the map keeps "b"; a pending removal stays removed.
		for (Map.Entry<String, Object> entry : mpPending.entrySet())
		{
			if (entry.getValue() == null)
			{
				properties.remove(entry.getKey());
			}
			else
			{
				properties.put(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * Marks all properties as changed, e.g. before the connection is opened again.
	 */
	public synchronized void markAllChanged()
	{
		// Only names are added and values are kept; MasterConnection.open calls this after a
		// failed open, and reopen calls it before opening again.
		changedProperties.addAll(properties.keySet());
	}
	
	/**
	 * Gets an unmodifiable view of the changed property names.
	 * 
	 * @return the names of the changed properties
	 */
	public synchronized Set<String> getChangedPropertyNames()
	{
		// A copy wrapped read-only, so later changes do not show through.
		return Collections.unmodifiableSet(new LinkedHashSet<String>(changedProperties));
	}
	
}	// ConnectionInfo
