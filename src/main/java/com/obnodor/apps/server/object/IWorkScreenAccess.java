package com.obnodor.apps.server.object;

import java.util.Hashtable;

import jvx.rad.persist.MetaData;

/**
 * The <code>IWorkScreenAccess</code> provide all access informations for the
 * users and the life cycles. User and life cycle access rights can be defined 
 * with this interface.
 */
public interface IWorkScreenAccess
{

	/**
	 * Get all possible life cycle descriptions and all allowed roles to access them.
	 * A life cycle description meta data should be defined in the following way:<br>
	 * <br>
	 * {caption, className, role 1, role 2, role 3, ...}<br>
	 * 
	 * @return all work screen informations
	 * @throws Exception if anything went wrong
	 */
	public String[][] getAvailableWorkScreens() throws Exception;

	/**
	 * Get all possible roles in this application. Every role will be a role
	 * the user can access later.
	 * 
	 * @return all available roles for this application
	 * @throws Exception if anything went wrong
	 */
	public String[] getAvailableRoles() throws Exception;

	/**
	 * Get all meta data objects, defined in the corresponding screens. A screen is defined by 
	 * a unique id because the screen name is not restricted as a unique value.<br>
	 * <br>
	 * The meta data must be defined with the following scheme:<br>
	 * <br>
	 * the key is defined as: screenId + \u000B + metadataId<br>
	 * the value is a MetaData instance<br>
	 * <br>
	 * @return all meta data objects defined in the application
	 * @throws Exception if anything went wrong
	 */
	public Hashtable<String, MetaData> getAvailableMetaData() throws Exception;
	
}	// IWorkScreenAccess
