package jvx.rad.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * The <code>IFileHandle</code> is a named file content, e.g. a downloaded or uploaded file.
 */
public interface IFileHandle extends Serializable
{
	/**
	 * Gets the file name.
	 * 
	 * @return the file name
	 */
	public String getFileName();
	
	/**
	 * Gets a stream that reads the content.
	 * 
	 * @return the content stream
	 * @throws IOException if the content cannot be read
	 */
	public InputStream getInputStream() throws IOException;
	
	/**
	 * Gets the length of the content in bytes.
	 * 
	 * @return the length
	 * @throws IOException if the content cannot be read
	 */
	public long getLength() throws IOException;
	
}	// IFileHandle
