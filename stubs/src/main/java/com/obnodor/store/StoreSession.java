package com.obnodor.store;

import com.obnodor.rad.server.GenericBean;
import com.obnodor.rad.server.config.Configuration;

import jvx.rad.io.IFileHandle;
import jvx.rad.server.SessionContext;

/**
 * Stand-in for the session of the vendor's marketplace store server (see {@link Store}), as the
 * Marketplace of VisionX uses it: the categories and solutions it lists, and the archive of a
 * solution to download or install.
 */
public class StoreSession extends GenericBean
{
	/**
	 * Gets the store of the session's application.
	 * 
	 * @return the store
	 * @throws Exception if the store can't be created
	 */
	static Store getStore() throws Exception
	{
		return Store.getInstance(Configuration.getApplicationZone(SessionContext.getCurrentSession().getApplicationName()).getDirectory());
	}
	
	/**
	 * Gets the categories (<code>ID</code>, <code>NAME</code>, <code>TYPE</code>...).
	 * 
	 * @return the categories
	 * @throws Exception if the store can't be created
	 */
	public StoreTable getCategories() throws Exception
	{
		return getStore().marketCategories;
	}
	
	/**
	 * Gets the solutions (<code>ID</code>, <code>CATEGORY_ID</code>, <code>NAME</code>, <code>VERSION</code>...).
	 * 
	 * @return the solutions
	 * @throws Exception if the store can't be created
	 */
	public MarketSolutions getSolutions() throws Exception
	{
		return getStore().marketSolutions;
	}
	
	/**
	 * Gets the archive of the newest version of a solution; a paid solution only when it is paid.
	 * 
	 * @param pSolutionId the id of the solution
	 * @return the archive
	 * @throws Exception if the solution is not in the store, not paid or has no archive
	 */
	public IFileHandle getSolution(Object pSolutionId) throws Exception
	{
		return getStore().getSolution(pSolutionId);
	}
	
}	// StoreSession
