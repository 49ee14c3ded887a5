package com.obnodor.rad.server.http.rest.bean.request.download;

/**
 * A class synchronized with the server side <code>TranslationRequest</code> class. This will be 
 * converted to json or xml depending on the context.
 */
public class TranslationRequest extends ResourceDownloadRequest
{
	/** the name of this object. */
	public static final String NAME = "translation";
	
	/**
	 * Initializes a new instance of <code>TranslationRequest</code>.
	 */
	public TranslationRequest()
	{
		// Fixed bean name "translation". Content mode handling is inherited from
		// ResourceDownloadRequest.
		setName(NAME);
	}
}
