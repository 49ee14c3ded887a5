/*
 * Forwards writes to the wrapped stream while close only flushes it, so the wrapped stream stays
 * open for later writers.
 */
package com.obnodor.util.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>NonClosingOutputStream</code> writes to another stream but does not close it; closing
 * only flushes.
 */
public class NonClosingOutputStream extends FilterOutputStream
{
	/**
	 * Creates a new <code>NonClosingOutputStream</code>.
	 * 
	 * @param pStream the stream to write to
	 */
	public NonClosingOutputStream(OutputStream pStream)
	{
		super(pStream);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void write(byte[] pBuffer, int pOffset, int pLength) throws IOException
	{
		// Forwards the whole block in one call instead of the byte-by-byte default of
		// FilterOutputStream.
		out.write(pBuffer, pOffset, pLength);
	}
	
	/**
	 * Flushes, but does not close the underlying stream.
	 * 
	 * @throws IOException if flushing fails
	 */
	@Override
	public void close() throws IOException
	{
		flush();
	}
	
}	// NonClosingOutputStream
