/*
 * A session that depends on a master session: its application, user, password and expiry come from
 * the master, and it expires together with it. A property it lacks is read from the master, except
 * the life-cycle name, which the sub session sets itself in its constructor. Touching a sub
 * session also touches its master, so work in a sub session keeps the master alive.
 */
package com.obnodor.rad.server;

import java.util.Map;

import jvx.rad.remote.IConnectionConstants;

/**
 * The <code>SubSession</code> is a session opened by a sub connection. It belongs to a master
 * session and ends with it; properties it does not set itself are those of the master session.
 */
public class SubSession extends AbstractSession
{
	/** the master session. */
	private final MasterSession master;
	
	/**
	 * Creates a new <code>SubSession</code>.
	 * 
	 * @param pServer the server
	 * @param pMaster the master session
	 * @param pLifeCycleName the class name of the life-cycle object
	 * @param pProperties the properties sent by the client
	 */
	public SubSession(Server pServer, MasterSession pMaster, String pLifeCycleName, Map<String, Object> pProperties)
	{
		super(pServer, pProperties);
		
		master = pMaster;
		
		// Set explicitly so the master's life-cycle name is never used, since getProperty does not
		// fall back to the master for this key.
		setProperty(IConnectionConstants.LIFECYCLENAME, pLifeCycleName);
	}
	
	/**
	 * Gets the master session.
	 * 
	 * @return the master session
	 */
	public MasterSession getMasterSession()
	{
		return master;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getApplicationName()
	{
		return master.getApplicationName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getUserName()
	{
		return master.getUserName();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getPassword()
	{
		return master.getPassword();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getProperty(String pName)
	{
		Object oValue = super.getProperty(pName);
		
		// A null value falls back to the master, so a property the sub session holds as null still
		// shows the master's value.
		if (oValue == null && !IConnectionConstants.LIFECYCLENAME.equals(pName))
		{
			return master.getProperty(pName);
		}
		
		return oValue;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> getProperties()
	{
		Map<String, Object> mpProps = master.getProperties();
		
		// The sub session's own values go in last and override the master's values with the same
		// key.
		mpProps.putAll(super.getProperties());
		
		return mpProps;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void touch()
	{
		super.touch();
		
		master.touch();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isExpired(long pNow)
	{
		// The sub session's own timeout plays no part; only the master decides.
		return master.isExpired(pNow);
	}
	
}	// SubSession
