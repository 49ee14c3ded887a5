package com.obnodor.util.net;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * The <code>IProtocol</code> reads and writes whole objects over the streams of a connection.
 * Protocols are created with their public constructor without parameters.
 */
public interface IProtocol
{
	/**
	 * Sets the stream that objects are read from.
	 * 
	 * @param pInputStream the stream
	 */
	public void setInputStream(InputStream pInputStream);
	
	/**
	 * Sets the stream that objects are written to.
	 * 
	 * @param pOutputStream the stream
	 */
	public void setOutputStream(OutputStream pOutputStream);
	
	/**
	 * Reads the next object.
	 * 
	 * @return the object
	 * @throws ProtocolException if the object cannot be read
	 */
	public Object read() throws ProtocolException;
	
	/**
	 * Writes an object.
	 * 
	 * @param pObject the object
	 * @throws ProtocolException if the object cannot be written
	 */
	public void write(Object pObject) throws ProtocolException;
	
}	// IProtocol
