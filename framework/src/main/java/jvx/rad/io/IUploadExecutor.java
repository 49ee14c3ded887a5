package jvx.rad.io;

/**
 * The <code>IUploadExecutor</code> uploads file contents, e.g. a connection that sends the content
 * to the server.
 */
public interface IUploadExecutor
{
	/**
	 * Uploads the content of a file handle.
	 * 
	 * @param pFileHandle the file handle
	 * @return the handle that refers to the uploaded content
	 * @throws Throwable if the upload fails
	 */
	public IFileHandle writeContent(IFileHandle pFileHandle) throws Throwable;
	
}	// IUploadExecutor
