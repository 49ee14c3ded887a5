package com.obnodor.rad.server.security;

/**
 * The <code>IAccessController</code> decides which life-cycle objects a session may use for its
 * sub sessions.
 */
public interface IAccessController
{
	/**
	 * Gets whether a life-cycle object may be used.
	 * 
	 * @param pLifeCycleName the class name of the life-cycle object
	 * @return <code>true</code> if allowed
	 */
	public boolean isAllowed(String pLifeCycleName);
	
	/**
	 * Allows a life-cycle object.
	 * 
	 * @param pLifeCycleName the class name of the life-cycle object
	 */
	public void addAccess(String pLifeCycleName);

	/**
	 * Denies a life-cycle object.
	 * 
	 * @param pLifeCycleName the class name of the life-cycle object
	 */
	public void removeAccess(String pLifeCycleName);
	
	/**
	 * Finds the class name of an allowed life-cycle object by a short name.
	 * 
	 * @param pClassLoader the class loader of the application
	 * @param pName the name, a simple or a full class name
	 * @return the full class name, or <code>null</code> if no allowed life-cycle object fits
	 */
	public String find(ClassLoader pClassLoader, String pName);
	
}	// IAccessController
