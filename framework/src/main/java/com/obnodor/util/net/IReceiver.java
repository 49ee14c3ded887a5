package com.obnodor.util.net;

/**
 * The <code>IReceiver</code> answers requests that a {@link CommunicationServer} receives.
 */
public interface IReceiver
{
	/**
	 * Receives a request. A receiver that answers the request marks it with {@link Request#handle()}.
	 * 
	 * @param pRequest the request
	 * @return the answer, sent back to the client
	 */
	public Object receive(Request pRequest);
	
}	// IReceiver
