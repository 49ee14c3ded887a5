/*
 * Response named showDocument whose single url property names the document the client opens. The
 * constructor fixes the name, and only the URL is set afterwards.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A <code>ShowDocumentResponse</code> tells the client to show a document, e.g. to open an URL in
 * the browser.
 */
public class ShowDocumentResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "showDocument";
	
	/**
	 * Initializes a new instance of <code>ShowDocumentResponse</code>.
	 */
	public ShowDocumentResponse()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the URL of the document.
	 * 
	 * @param pURL the URL of the document
	 */
	public void setURL(String pURL)
	{
		put("url", pURL);
	}

}	// ShowDocumentResponse
