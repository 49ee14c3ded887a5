/*
 * Checked IOException subtype that SerializerProtocol throws when reading or writing an object
 * fails, so that callers handle one exception type.
 */
package com.obnodor.util.net;

import java.io.IOException;

/**
 * The <code>ProtocolException</code> reports that a message could not be sent or received.
 */
public class ProtocolException extends IOException
{
	/**
	 * Creates a new <code>ProtocolException</code>.
	 * 
	 * @param pMessage the message
	 */
	public ProtocolException(String pMessage)
	{
		super(pMessage);
	}
	
	/**
	 * Creates a new <code>ProtocolException</code> with a cause.
	 * 
	 * @param pMessage the message
	 * @param pCause the cause
	 */
	public ProtocolException(String pMessage, Throwable pCause)
	{
		// Keeps pCause so callers can still see the original serializer or stream error.
		super(pMessage, pCause);
	}
	
}	// ProtocolException
