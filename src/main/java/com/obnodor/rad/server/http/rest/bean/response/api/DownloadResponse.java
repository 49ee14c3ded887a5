package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * A <code>DownloadResponse</code> is a response to the <code>download</code> challenge which contains
 * information about the id, an URL and maybe filename of the desired download.
 */
public class DownloadResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "download";
	
	/**
	 * Initializes a new instance of <code>DownloadResponse</code>.
	 */
	public DownloadResponse()
	{
		// Fixed bean name "download".
		setName(NAME);
	}
	
	/**
	 * Sets the unique <code>fileId</code>.
	 * 
	 * @param pId  the file id
	 */
	public void setFileId(String pId)
	{
		// Same "fileId" key as FileRequest and DataRequest.
		put("fileId", pId);
	}

	/**
	 * Gets the unique <code>fileId</code>.
	 * 
	 * @return the file id
	 */
	public String getFileId()
	{
		return getString("fileId");
	}
	
	/**
	 * Sets the URL to download the filecontent on the server.
	 * 
	 * @param pURL the URL
	 */
	public void setURL(String pURL)
	{
		// The key is lower-case "url", unlike the method name.
		put("url", pURL);
	}
	
	/**
	 * Gets the URL which will be used to download the filecontent.
	 * 
	 * @return the URL
	 */
	public String getURL()
	{
		return getString("url");
	}
	
	/**
	 * Sets the filename.
	 * 
	 * @param pFileName the complete filename (path) e.g. /images/filename.png
	 */
	public void setFileName(String pFileName)
	{
		// A full path is expected, for example "/images/filename.png", not just the last name.
		put("fileName", pFileName);
	}
	
	/**
	 * Gets the filename.
	 * 
	 * @return the complete filename (path) e.g. /images/filename.png
	 */
	public String getFileName()
	{
		return getString("fileName");
	}
}
