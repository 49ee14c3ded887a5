package com.obnodor.visionx.server.security.tunnel;

import com.obnodor.util.ICloseable;

/**
 * Interface for a tunnel.
 * 
 */
public interface ITunnel extends ICloseable
{

	/**
	 * Open the tunnel.
	 * 
	 * @param pApplicationName the application name.
	 * @throws Exception if the tunnel couldn't be opened.
	 */
	public void open(String pApplicationName) throws Exception;
	
	/**
	 * Checks if the tunnel is already open.
	 * 
	 * @return true if the tunnel is opened
	 */
	public boolean isOpen();
}
