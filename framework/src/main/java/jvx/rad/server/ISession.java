package jvx.rad.server;

import java.util.Map;

/**
 * The <code>ISession</code> is a session on the server: a master session of a logged in user or
 * a sub session of it. It holds the connection properties and gives access to the server objects
 * of its life-cycle object.
 */
public interface ISession
{
	/**
	 * Gets the unique id of this session.
	 * 
	 * @return the id
	 */
	public Object getId();
	
	/**
	 * Gets the application name.
	 * 
	 * @return the application name
	 */
	public String getApplicationName();
	
	/**
	 * Gets the name of the user.
	 * 
	 * @return the user name
	 */
	public String getUserName();

	/**
	 * Gets the password of the user.
	 * 
	 * @return the password
	 */
	public String getPassword();
	
	/**
	 * Gets the class name of the life-cycle object.
	 * 
	 * @return the class name
	 */
	public String getLifeCycleName();

	/**
	 * Gets the configuration of the application.
	 * 
	 * @return the configuration
	 */
	public IConfiguration getConfig();
	
	/**
	 * Gets a session property.
	 * 
	 * @param pName the property name
	 * @return the value, or <code>null</code> if not set
	 */
	public Object getProperty(String pName);
	
	/**
	 * Sets a session property. The client gets the session properties back with each response.
	 * 
	 * @param pName the property name
	 * @param pValue the value, or <code>null</code> to remove the property
	 */
	public void setProperty(String pName, Object pValue);
	
	/**
	 * Gets a copy of all session properties.
	 * 
	 * @return the properties
	 */
	public Map<String, Object> getProperties();
	
	/**
	 * Gets a server object of this session by name.
	 * 
	 * @param pObjectName the object name
	 * @return the object, or <code>null</code> if there is no such object
	 * @throws Throwable if the object can not be created
	 */
	public Object get(String pObjectName) throws Throwable;
	
	/**
	 * Gets the time of the last access.
	 * 
	 * @return the time in milliseconds
	 */
	public long getLastAccessTime();
	
}	// ISession
