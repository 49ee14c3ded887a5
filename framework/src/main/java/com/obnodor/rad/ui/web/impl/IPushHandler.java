package com.obnodor.rad.ui.web.impl;

import java.io.IOException;
import java.io.InputStream;

/**
 * A channel that pushes data from the server to the client of a web session without a request of
 * the client, e.g. a web socket. The handlers are registered at the {@link WebLauncher} of the
 * session.
 */
public interface IPushHandler
{
	/**
	 * Sends the content of a stream to the client.
	 * 
	 * @param pStream the data to send
	 * @throws IOException if sending fails
	 */
	public void push(InputStream pStream) throws IOException;
	
}	// IPushHandler
