/*
 * Response named badClient that tells the client its request can not be served. Its only content
 * is a free-text information property, and the constructor fixes the name so the bean is
 * recognisable even without that information.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.control;

import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

/**
 * A <code>BadClient</code> response tells the client that it sent a request the server can not
 * handle (e.g. an incompatible client version).
 */
public class BadClient extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "badClient";
	
	/**
	 * Initializes a new instance of <code>BadClient</code>.
	 */
	public BadClient()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the information about the problem.
	 * 
	 * @param pInformation the information about the problem
	 */
	public void setInformation(String pInformation)
	{
		put("information", pInformation);
	}

}	// BadClient
