/*
 * Splits one underlying stream into messages that end with a fixed byte sequence. A look-ahead
 * buffer exactly as long as the sequence is refilled before each byte is handed out. The sequence
 * is therefore recognised before any of it is returned, and nothing beyond its last byte is ever
 * read from the underlying stream. read returns bytes from the front of the buffer and reports end
 * of stream once the buffer holds the sequence; readMagicByte then discards the sequence and
 * resets the state, so the next message can be read through the same instance.
 */
package com.obnodor.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * The <code>MagicByteInputStream</code> reads from another stream up to a magic byte sequence,
 * which marks the end of one message: there the stream ends. It never reads past the end of the
 * magic bytes, so that the next message can be read from the underlying stream.
 * {@link #readMagicByte()} skips the rest of the message including the magic bytes.
 */
public class MagicByteInputStream extends InputStream
{
	/** The stream to read from. */
	private InputStream in;
	
	/** The magic byte sequence. */
	private byte[] magicBytes;
	
	/** Whether the stream ends at the magic bytes. */
	private boolean endAtMagicBytes;
	
	/** The bytes read ahead, to compare them with the magic bytes. */
	private byte[] lookAhead;
	
	/** The number of bytes in {@link #lookAhead}. */
	private int lookAheadCount;
	
	/** Whether the magic bytes were read. */
	private boolean magicFound;
	
	/** Whether the underlying stream ended. */
	private boolean endOfStream;
	
	/**
	 * Creates a new <code>MagicByteInputStream</code>.
	 * 
	 * @param pStream the stream to read from
	 * @param pMagicBytes the magic byte sequence
	 * @param pEndAtMagicBytes <code>true</code> to end the stream at the magic bytes;
	 *                         <code>false</code> to read them as data
	 */
	public MagicByteInputStream(InputStream pStream, byte[] pMagicBytes, boolean pEndAtMagicBytes)
	{
		if (pMagicBytes == null || pMagicBytes.length == 0)
		{
			throw new IllegalArgumentException("Magic bytes are required!");
		}
		
		in = pStream;
		// Copied so that later changes to the caller's array cannot change the separator.
		magicBytes = pMagicBytes.clone();
		endAtMagicBytes = pEndAtMagicBytes;
		lookAhead = new byte[magicBytes.length];
	}
	
	/**
	 * Fills the look ahead buffer and checks for the magic bytes.
	 * 
	 * @throws IOException if reading fails
	 */
	private void fill() throws IOException
	{
		while (!endOfStream && lookAheadCount < lookAhead.length)
		{
			int iByte = in.read();
			
			if (iByte < 0)
			{
				endOfStream = true;
			}
			else
			{
				lookAhead[lookAheadCount++] = (byte)iByte;
			}
		}
		
		// Compares only a full buffer; near the end of the stream a shorter remainder never
		// matches and is returned as data.
		if (!magicFound && lookAheadCount == magicBytes.length)
		{
			boolean bEqual = true;
			
			for (int i = 0; i < magicBytes.length && bEqual; i++)
			{
				bEqual = lookAhead[i] == magicBytes[i];
			}
			
			if (bEqual)
			{
				magicFound = true;
			}
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read() throws IOException
	{
		if (magicFound && endAtMagicBytes)
		{
			return -1;
		}
		
		fill();
		
		if (magicFound && endAtMagicBytes)
		{
			// Example with sequence XY over abXYcd: a and b are returned, then the buffer holds
			// XY, and this first end report throws the sequence away.
			lookAheadCount = 0;
			
			return -1;
		}
		
		if (lookAheadCount == 0)
		{
			return -1;
		}
		
		int iResult = lookAhead[0] & 0xFF;
		
		// Shifts the buffer left by one; the next read refills only the freed slot.
		System.arraycopy(lookAhead, 1, lookAhead, 0, lookAheadCount - 1);
		lookAheadCount--;
		
		// When the sequence is read as data, its first byte has just left the buffer, so the match
		// no longer holds.
		if (magicFound && lookAheadCount < magicBytes.length)
		{
			// the magic bytes are read as data: search the next occurrence
			magicFound = false;
		}
		
		return iResult;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int read(byte[] pBuffer, int pOffset, int pLength) throws IOException
	{
		if (pLength == 0)
		{
			return 0;
		}
		
		int iCount = 0;
		
		while (iCount < pLength)
		{
			int iByte = read();
			
			if (iByte < 0)
			{
				// Returns the bytes gathered so far, and -1 only when none were read.
				return iCount == 0 ? -1 : iCount;
			}
			
			pBuffer[pOffset + iCount++] = (byte)iByte;
		}
		
		return iCount;
	}
	
	/**
	 * Skips the rest of the message up to and including the magic bytes.
	 * 
	 * @return <code>true</code> if the magic bytes were found, <code>false</code> if the stream
	 *         ended before
	 * @throws IOException if reading fails
	 */
	public boolean readMagicByte() throws IOException
	{
		// The end is forced temporarily so that the skip loop stops at the sequence even when this
		// stream otherwise reads it as data.
		boolean bEnd = endAtMagicBytes;
		
		endAtMagicBytes = true;
		
		try
		{
			while (read() >= 0)
			{
				// skip
			}
		}
		finally
		{
			endAtMagicBytes = bEnd;
		}
		
		boolean bFound = magicFound;
		
		// ready for the next message
		lookAheadCount = 0;
		magicFound = false;
		
		return bFound;
	}
	
	/**
	 * Does not close the underlying stream, which carries the following messages.
	 */
	@Override
	public void close()
	{
		// the underlying stream stays open
	}
	
}	// MagicByteInputStream
