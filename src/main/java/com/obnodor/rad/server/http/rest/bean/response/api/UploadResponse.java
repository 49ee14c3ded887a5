/*
 * Response named upload whose only content is the fileId property, identifying the upload the
 * application waits for. The constructor fixes the name, and setFileId stores the id.
 */
package com.obnodor.rad.server.http.rest.bean.response.api;

/**
 * An <code>UploadResponse</code> tells the client that the application waits for a file upload
 * with the given file id.
 */
public class UploadResponse extends NamedResponse
{
	/** the bean name of this object. */
	public static final String NAME = "upload";
	
	/**
	 * Initializes a new instance of <code>UploadResponse</code>.
	 */
	public UploadResponse()
	{
		setName(NAME);
	}
	
	/**
	 * Sets the file id of the upload.
	 * 
	 * @param pFileId the file id of the upload
	 */
	public void setFileId(String pFileId)
	{
		put("fileId", pFileId);
	}

}	// UploadResponse
