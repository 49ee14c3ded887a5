package jvx.rad.application;

import jvx.rad.io.IFileHandle;

/**
 * Receives a file handle that a launcher got, e.g. a file the user chose or uploaded.
 */
public interface IFileHandleReceiver
{
	/**
	 * Receives the file handle.
	 *
	 * @param pFileHandle the file handle
	 * @throws Throwable if the file can not be handled
	 */
	public void receiveFileHandle(IFileHandle pFileHandle) throws Throwable;
}
