/*
 * Passes every read straight through to the wrapped stream but makes close do nothing, so code
 * that closes whatever stream it receives leaves the wrapped one usable.
 */
package com.obnodor.util.io;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * The <code>NonClosingInputStream</code> reads from another stream but does not close it, e.g. to
 * hand one entry of a zip stream or <code>System.in</code> to code that closes its stream.
 */
public class NonClosingInputStream extends FilterInputStream
{
	/**
	 * Creates a new <code>NonClosingInputStream</code>.
	 * 
	 * @param pStream the stream to read from
	 */
	public NonClosingInputStream(InputStream pStream)
	{
		super(pStream);
	}
	
	/**
	 * Does not close the underlying stream.
	 */
	@Override
	public void close()
	{
		// the underlying stream stays open
	}
	
}	// NonClosingInputStream
