/*
 * Signals an expired session to the client; it carries only its name NAME and no further values.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.message;

import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

/**
 * A <code>SessionExpired</code> response tells the client that its session is gone.
 */
public class SessionExpired extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "message.sessionExpired";
	
	/**
	 * Initializes a new instance of <code>SessionExpired</code>.
	 */
	public SessionExpired()
	{
		setName(NAME);
	}

}	// SessionExpired
