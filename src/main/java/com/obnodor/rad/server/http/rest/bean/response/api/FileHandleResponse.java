/*
 * Builds a named response carrying a file's name, byte length and content. Each is stored under
 * its own key through put, with NAME as the response name.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A <code>FileHandleResponse</code> sends the content of a file handle (e.g. a file in a column)
 * to the client.
 */
public class FileHandleResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "fileHandle";
	
	/**
	 * Initializes a new instance of <code>FileHandleResponse</code>.
	 */
	public FileHandleResponse()
	{
		// Sets the name in the constructor, so every instance carries NAME without a separate
		// call.
		setName(NAME);
	}
	
	/**
	 * Sets the file name.
	 * 
	 * @param pFileName the file name
	 */
	public void setFileName(String pFileName)
	{
		put("fileName", pFileName);
	}
	
	/**
	 * Sets the length of the file in bytes.
	 * 
	 * @param pLength the length of the file in bytes
	 */
	public void setLength(long pLength)
	{
		// The length is passed separately from the data, so nothing here checks that it equals
		// data.length.
		put("length", pLength);
	}
	
	/**
	 * Sets the content of the file.
	 * 
	 * @param pData the content of the file
	 */
	public void setData(byte[] pData)
	{
		put("data", pData);
	}

}	// FileHandleResponse
