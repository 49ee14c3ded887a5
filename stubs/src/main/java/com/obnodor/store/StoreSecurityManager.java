package com.obnodor.store;

import com.obnodor.rad.server.security.AbstractSecurityManager;
import com.obnodor.rad.server.security.DefaultAccessController;
import com.obnodor.rad.server.security.IAccessController;

import jvx.rad.server.ISession;

/**
 * Stand-in for the login of the vendor's marketplace store server (see {@link Store}): the Marketplace
 * connects without a user, so every session is let in, and every session may open the store manager,
 * whose life-cycle object the session property <code>server.session.manager</code> names.
 */
public class StoreSecurityManager extends AbstractSecurityManager
{
	/** the session property that names the life-cycle object of the store manager. */
	public static final String PROPERTY_MANAGER = "server.session.manager";
	
	/**
	 * Lets the session in and names the store manager's life-cycle object.
	 * 
	 * @param pSession the session
	 * @throws Exception never
	 */
	public void validateAuthentication(ISession pSession) throws Exception
	{
		pSession.setProperty(PROPERTY_MANAGER, StoreManagerSession.class.getName());
	}
	
	/**
	 * Refuses to change a password: the store has none.
	 * 
	 * @param pSession the session
	 * @throws Exception always
	 */
	public void changePassword(ISession pSession) throws Exception
	{
		throw new SecurityException("The store has no passwords!");
	}
	
	/**
	 * Allows the store manager's life-cycle object.
	 * 
	 * @param pSession the session
	 * @return the access controller
	 * @throws Exception never
	 */
	public IAccessController getAccessController(ISession pSession) throws Exception
	{
		DefaultAccessController controller = new DefaultAccessController();
		controller.addAccess(StoreManagerSession.class.getName());
		
		return controller;
	}
	
}	// StoreSecurityManager
