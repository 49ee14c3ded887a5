/*
 * Shows an information message; the message constructor chains to the default constructor to set
 * the name and then stores the message.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.message;

import com.obnodor.rad.server.http.rest.bean.response.api.ViewResponse;

/**
 * An <code>InformationView</code> shows an information message.
 */
public class InformationView extends ViewResponse
{
	/** the bean name of this object. */
	public static final String NAME = "message.information";
	
	/**
	 * Initializes a new instance of <code>InformationView</code>.
	 */
	public InformationView()
	{
		setName(NAME);
	}
	
	/**
	 * Initializes a new instance of <code>InformationView</code> with a message.
	 * 
	 * @param pMessage the message
	 */
	public InformationView(String pMessage)
	{
		// Runs setName before setMessage, so the name is present even when the message is null.
		this();
		
		setMessage(pMessage);
	}
	
	/**
	 * Sets the message.
	 * 
	 * @param pMessage the message
	 */
	public void setMessage(String pMessage)
	{
		// A null message is passed on unchecked.
		put("message", pMessage);
	}

}	// InformationView
