/*
 * Response named restart that asks the client to start the application again. The constructor
 * fixes the name, and setInformation adds a free-text reason under the information property, which
 * is the only content.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.control;

import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

/**
 * A <code>Restart</code> response tells the client to restart the application, e.g. because the
 * application is no longer available in its current state.
 */
public class Restart extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "restart";
	
	/**
	 * Initializes a new instance of <code>Restart</code>.
	 */
	public Restart()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the information about the reason.
	 * 
	 * @param pInformation the information about the reason
	 */
	public void setInformation(String pInformation)
	{
		put("information", pInformation);
	}

}	// Restart
