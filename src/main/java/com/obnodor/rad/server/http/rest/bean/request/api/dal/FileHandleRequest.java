/*
 * Reads one parameter of an application request: the URL of a file handle, taken from the url
 * entry.
 */
package com.obnodor.rad.server.http.rest.bean.request.api.dal;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The <code>FileHandleRequest</code> requests the content of a file handle. The file handle is
 * addressed by an URL of the form <code>jvxfh://dataProvider;identifier</code> (handle of a
 * memory data row) or <code>jvxfh:oc://dataProvider;identifier</code> (handle in the object
 * cache).
 */
public class FileHandleRequest extends ApplicationRequest
{
	/**
	 * Gets the URL of the file handle.
	 * 
	 * @return the URL
	 */
	public String getUrl()
	{
		// Reads the entry under the key url; no check of the jvxfh prefix or of the parts after it
		// is made here.
		return getString("url");
	}
	
}	// FileHandleRequest
