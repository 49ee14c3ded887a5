package com.obnodor.visionx;

import com.obnodor.util.ObjectCache;

/**
 * The <code>LicenseException</code> indicates that something wrong happened on license
 * verification or controller usage.
 * 
 */
public class LicenseException extends AnonymousException 
{
	/**
	 * Creates a new instance of <code>LicenseException</code> with
	 * an exception message.
	 * 
	 * @param pMessage the exception message
	 */
	public LicenseException(String pMessage)
	{
		this(pMessage, null);
	}
	
	/**
	 * Creates a new instance of <code>LicenseException</code> with
	 * an exception message and an additional message that will not be shown
	 * to the user.
	 * 
	 * @param pMessage the exception message
	 * @param pNoUserMessage the additional message that will not be shown to the user
	 */
	LicenseException(String pMessage, String pNoUserMessage)
	{
		// A Boolean.TRUE is cached for 30 * 60 * 1000 ms, that is 30 minutes, and its cache key
		// starts the detail text; when a non-user message is given it follows after a colon.
		super(pMessage, "com.obnodor.visionx.License", 
				   	ObjectCache.put(Boolean.TRUE, 30 * 60 * 1000) + (pNoUserMessage != null ? ":" + pNoUserMessage : ""));
	}
	
}	// LicenseException
