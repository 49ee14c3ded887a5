/*
 * Adapts an ISerializer to IProtocol. The setters store the streams, and each read or write wraps
 * them in a fresh Data stream, hands it to the serializer and turns any failure into a
 * ProtocolException. Both streams must be set before the first read or write. The serializer and
 * streams are held in plain fields with no locking.
 */
package com.obnodor.util.net;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import com.obnodor.rad.remote.ISerializer;
import com.obnodor.rad.remote.UniversalSerializer;

/**
 * The <code>SerializerProtocol</code> reads and writes objects with an {@link ISerializer}.
 */
public class SerializerProtocol implements IProtocol
{
	/** The serializer. */
	private ISerializer serializer;
	
	/** The stream that objects are read from. */
	private InputStream inputStream;
	
	/** The stream that objects are written to. */
	private OutputStream outputStream;
	
	/**
	 * Creates a new <code>SerializerProtocol</code> with the {@link UniversalSerializer}.
	 */
	public SerializerProtocol()
	{
		// Using UniversalSerializer here lets the protocol be created through the public
		// parameterless constructor that IProtocol asks for.
		this(new UniversalSerializer());
	}
	
	/**
	 * Creates a new <code>SerializerProtocol</code>.
	 * 
	 * @param pSerializer the serializer
	 */
	public SerializerProtocol(ISerializer pSerializer)
	{
		serializer = pSerializer;
	}
	
	/**
	 * Gets the serializer.
	 * 
	 * @return the serializer
	 */
	protected ISerializer getSerializer()
	{
		return serializer;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setInputStream(InputStream pInputStream)
	{
		inputStream = pInputStream;
	}
	
	/**
	 * Gets the stream that objects are read from.
	 * 
	 * @return the stream
	 */
	protected InputStream getInputStream()
	{
		return inputStream;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setOutputStream(OutputStream pOutputStream)
	{
		outputStream = pOutputStream;
	}
	
	/**
	 * Gets the stream that objects are written to.
	 * 
	 * @return the stream
	 */
	protected OutputStream getOutputStream()
	{
		return outputStream;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Object read() throws ProtocolException
	{
		try
		{
			return serializer.read(new DataInputStream(inputStream));
		}
		catch (Exception e)
		{
			// Catching Exception also wraps runtime errors from the serializer, so callers only
			// ever see ProtocolException, with the cause attached.
			throw new ProtocolException("Failed to read from stream.", e);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void write(Object pObject) throws ProtocolException
	{
		try
		{
			DataOutputStream dos = new DataOutputStream(outputStream);
			
			serializer.write(dos, pObject);
			
			// Flushing after every object pushes its bytes through to the peer at once instead of
			// leaving them in a buffered stream beneath.
			dos.flush();
		}
		catch (Exception e)
		{
			throw new ProtocolException("Failed to write to the stream.", e);
		}
	}
	
}	// SerializerProtocol
