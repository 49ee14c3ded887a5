/*
 * Carries debug status of the application as keyed values under the name NAME. The constructor
 * sets the name, and each setter puts its argument under a fixed key, so callers fill only the
 * values they have.
 */
package com.obnodor.rad.server.http.rest.bean.response.api.debug;

import com.obnodor.rad.server.http.rest.bean.response.api.NamedResponse;

/**
 * The <code>ApplicationStatusResponse</code> reports the status of the application for debugging:
 * the number of open screens, the upload status and the status message.
 */
public class ApplicationStatusResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "applicationStatus";
	
	/**
	 * Initializes a new instance of <code>ApplicationStatusResponse</code>.
	 */
	public ApplicationStatusResponse()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the number of open screens.
	 * 
	 * @param pOpenScreenCount the number of open screens
	 */
	public void setOpenScreenCount(int pOpenScreenCount)
	{
		// The int is boxed when it is handed to put.
		put("openScreenCount", pOpenScreenCount);
	}
	
	/**
	 * Sets the upload status.
	 * 
	 * @param pUploadStatus the upload status
	 */
	public void setUploadStatus(String pUploadStatus)
	{
		put("uploadStatus", pUploadStatus);
	}
	
	/**
	 * Sets the status message.
	 * 
	 * @param pMessage the status message
	 */
	public void setMessage(String pMessage)
	{
		// A null message is passed on unchanged.
		put("message", pMessage);
	}

}	// ApplicationStatusResponse
