package com.obnodor.rad.server.http.rest.bean.request.download;

/**
 * A <code>ApplicationStyleRequest</code> is a request to download a style file (CSS).
 */
public class ApplicationStyleRequest extends ResourceDownloadRequest
{
	/** the name of this object. */
	public static final String NAME = "applicationStyle";
	
	/**
	 * Initializes a new instance of the <code>ApplicationStyleRequest</code>.
	 */
	public ApplicationStyleRequest()
	{
		// The bean name identifies this download. Content mode handling comes from
		// ResourceDownloadRequest.
		setName(NAME);
	}
}
