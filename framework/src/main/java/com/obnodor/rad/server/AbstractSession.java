/*
 * Holds the state that master and sub sessions share: a random id, a synchronized property map,
 * the server, and a volatile last-access time used by the abstract expiry check. Client properties
 * go into the map first, then the session id is put last so it always holds. getClientProperties
 * hands out a copy without the password entries. Object lookups go through the server's object
 * provider with this session.
 */
package com.obnodor.rad.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import com.obnodor.rad.server.config.Configuration;

import jvx.rad.remote.IConnectionConstants;
import jvx.rad.server.IConfiguration;
import jvx.rad.server.ISession;

/**
 * The <code>AbstractSession</code> is the common part of master and sub sessions: id, properties,
 * last access and timeout.
 */
public abstract class AbstractSession implements ISession
{
	/** the server. */
	private final Server server;
	
	/** the session id. */
	private final String id;
	
	/** the session properties. */
	private final Map<String, Object> properties = new LinkedHashMap<String, Object>();
	
	/** the time of the last access. */
	private volatile long lastAccessTime;
	
	/**
	 * Creates a new <code>AbstractSession</code>.
	 * 
	 * @param pServer the server
	 * @param pProperties the properties sent by the client
	 */
	protected AbstractSession(Server pServer, Map<String, Object> pProperties)
	{
		server = pServer;
		// A random UUID string, so ids do not follow from earlier ones.
		id = UUID.randomUUID().toString();
		
		// Client properties go through setProperty, so a null value only removes its key.
		setProperties(pProperties);
		
		// Put after the client properties, so a SESSIONID sent by the client is always replaced by
		// the real id.
		properties.put(IConnectionConstants.SESSIONID, id);
		
		lastAccessTime = System.currentTimeMillis();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getId()
	{
		return id;
	}
	
	/**
	 * Gets the server.
	 * 
	 * @return the server
	 */
	public Server getServer()
	{
		return server;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getUserName()
	{
		return (String)getProperty(IConnectionConstants.USERNAME);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getPassword()
	{
		return (String)getProperty(IConnectionConstants.PASSWORD);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getLifeCycleName()
	{
		return (String)getProperty(IConnectionConstants.LIFECYCLENAME);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public IConfiguration getConfig()
	{
		return Configuration.getApplicationZone(getApplicationName()).getConfig();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object getProperty(String pName)
	{
		// All reads and writes of the map lock the map itself, because it is a LinkedHashMap that
		// is not safe for concurrent use on its own.
		synchronized (properties)
		{
			return properties.get(pName);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setProperty(String pName, Object pValue)
	{
		synchronized (properties)
		{
			// A null value removes the property, so the map never holds a null value.
			if (pValue == null)
			{
				properties.remove(pName);
			}
			else
			{
				properties.put(pName, pValue);
			}
		}
	}
	
	/**
	 * Sets properties; a <code>null</code> value removes a property.
	 * 
	 * @param pProperties the properties
	 */
	public void setProperties(Map<String, Object> pProperties)
	{
		if (pProperties != null)
		{
			for (Map.Entry<String, Object> entry : pProperties.entrySet())
			{
				setProperty(entry.getKey(), entry.getValue());
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getProperties()
	{
		synchronized (properties)
		{
			// The copy is taken under the lock and keeps insertion order. Callers may change it
			// without affecting the session.
			return new LinkedHashMap<String, Object>(properties);
		}
	}
	
	/**
	 * Gets the properties that are sent back to the client: all but the password.
	 * 
	 * @return the properties for the client
	 */
	public Map<String, Object> getClientProperties()
	{
		Map<String, Object> mpProps = getProperties();
		
		// The entries are removed from the copy only, so the session still holds both passwords.
		mpProps.remove(IConnectionConstants.PASSWORD);
		mpProps.remove(IConnectionConstants.NEWPASSWORD);
		
		return mpProps;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object get(String pObjectName) throws Throwable
	{
		return server.getObjectProvider().getObject(this, pObjectName);
	}

	/**
	 * {@inheritDoc}
	 */
	public long getLastAccessTime()
	{
		return lastAccessTime;
	}
	
	/**
	 * Marks this session as accessed now.
	 */
	public void touch()
	{
		// lastAccessTime is volatile, so a touch from a request thread is seen by a thread that
		// checks isExpired.
		lastAccessTime = System.currentTimeMillis();
	}
	
	/**
	 * Gets whether this session has expired: its timeout has passed since the last access.
	 * 
	 * @param pNow the current time in milliseconds
	 * @return <code>true</code> if expired
	 */
	public abstract boolean isExpired(long pNow);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + id + ", " + getApplicationName() + ", " + getUserName() + "]";
	}
	
}	// AbstractSession
