package com.obnodor.rad.server.http.rest.bean.request.upload;

import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;

/**
 * A <code>DataRequest</code> is a request to upload a file.
 *
 */
public class DataRequest extends NamedRequest
{
	/** the name of this object. */
	public static final String NAME = "data";
	
	/**
	 * Initializes a new instance of <code>DataRequest</code>.
	 */
	public DataRequest()
	{
		// Fixed bean name "data".
		setName(NAME);
	}
	
	/**
	 * Sets the unique fileId.
	 * 
	 * @param pId	the id
	 */
	public void setFileId(String pId)
	{
		// A later FileRequest carries this same "fileId" key to download the uploaded file.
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
	
	/**
	 * Sets the filename.
	 * 
	 * @param pFileName the name of the file
	 */
	public void setFileName(String pFileName)
	{
		// The file name is carried separately from the id. The id is the value used to look the
		// upload up.
		put("fileName", pFileName);
	}
	
	/**
	 * Gets the filename.
	 * 
	 * @return the name of the file
	 */
	public String getFileName()
	{
		return getString("fileName");
	}
	
	/**
	 * Sets the data from the receivable.
	 * 
	 * @param pData the data (1011101..)
	 */
	public void setData(byte[] pData)
	{
		// The raw bytes of the upload.
		put("data", pData);
	}
	
	/**
	 * Gets the data which has been received.
	 * 
	 * @return the data (110010100...)
	 */
	public byte[] getData()
	{
		return (byte[])get(byte[].class, "data");
	}
}
