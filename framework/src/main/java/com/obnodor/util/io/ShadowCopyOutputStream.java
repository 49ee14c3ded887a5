/*
 * Duplicates every write into an in-memory buffer before forwarding it to an optional target, so
 * the written bytes can be inspected with dump and discarded with clear. Flush and close act only
 * on the target, and the buffer survives close.
 */
package com.obnodor.util.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The <code>ShadowCopyOutputStream</code> writes to another stream and keeps a copy of everything
 * written, until it is cleared.
 */
public class ShadowCopyOutputStream extends OutputStream
{
	/** The stream to write to. */
	private OutputStream target;
	
	/** The copy of the written bytes. */
	private ByteArrayOutputStream copy = new ByteArrayOutputStream();
	
	/**
	 * Creates a new <code>ShadowCopyOutputStream</code>.
	 * 
	 * @param pTarget the stream to write to, or <code>null</code> to keep the copy only
	 */
	public ShadowCopyOutputStream(OutputStream pTarget)
	{
		target = pTarget;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void write(int pByte) throws IOException
	{
		// Copied first, so the bytes are recorded even if the target write throws.
		copy.write(pByte);
		
		if (target != null)
		{
			target.write(pByte);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public synchronized void write(byte[] pBuffer, int pOffset, int pLength) throws IOException
	{
		// Synchronized together with the target write, so bytes from several threads appear in the
		// same order in the copy and in the target.
		copy.write(pBuffer, pOffset, pLength);
		
		if (target != null)
		{
			target.write(pBuffer, pOffset, pLength);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void flush() throws IOException
	{
		if (target != null)
		{
			target.flush();
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void close() throws IOException
	{
		if (target != null)
		{
			target.close();
		}
	}
	
	/**
	 * Gets the copy of the bytes written since the last {@link #clear()}.
	 * 
	 * @return the written bytes
	 */
	public synchronized byte[] dump()
	{
		// Returns a new array on each call; the buffer keeps growing until clear.
		return copy.toByteArray();
	}
	
	/**
	 * Forgets the copy of the written bytes.
	 */
	public synchronized void clear()
	{
		copy.reset();
	}
	
}	// ShadowCopyOutputStream
