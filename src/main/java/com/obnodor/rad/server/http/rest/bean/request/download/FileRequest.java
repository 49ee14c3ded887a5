package com.obnodor.rad.server.http.rest.bean.request.download;

import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;

/**
 * A <code>FileRequest</code> is a request to download a file which has been already uploaded with {@code DataRequest}.
 */
public class FileRequest extends NamedRequest
{
	/** the name of this object. */
	public static final String NAME = "file";
	
	/**
	 * Initializes a new instance of <code>FileRequest</code>.
	 */
	public FileRequest()
	{
		// Fixed bean name "file".
		setName(NAME);
	}
	
	/**
	 * Sets the unique fileId.
	 * 
	 * @param pId	the id
	 */
	public void setFileId(String pId)
	{
		// Same "fileId" key that DataRequest and DownloadResponse use. Passing an uploaded file's
		// id here refers to that upload.
		put("fileId", pId);
	}
	
	/**
	 * Gets the unique fileId.
	 * 
	 * @return the Id
	 */
	public String getFileId()
	{
		return getString("fileId");
	}
}
