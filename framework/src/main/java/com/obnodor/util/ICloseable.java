package com.obnodor.util;

/**
 * An object that holds resources and can be closed.
 */
public interface ICloseable
{
	/**
	 * Closes the object and releases its resources.
	 * 
	 * @throws Exception if closing fails
	 */
	public void close() throws Exception;
	
}	// ICloseable
