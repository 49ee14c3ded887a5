package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A {@code CloseScreenResponse} will be send to the client, which causes the client to close the screen with the component id.
 */
public class CloseScreenResponse extends CloseFrameResponse
{
	/** the bean name of this object. */
	public static final String NAME = "closeScreen";
	
	/**
	 * Initializes a new instance of <code>CloseScreenResponse</code>.
	 */
	public CloseScreenResponse()
	{
		// Only the bean name differs from a frame close. componentId handling is inherited.
		super(NAME);
	}

}
