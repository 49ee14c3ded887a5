/*
 * Writes two messages, each followed by the same three magic bytes, into one buffer, and reads
 * them through two MagicByteInputStream instances created one after the other on the same
 * ByteArrayInputStream. The first reader takes only part of its message before readMagicByte, yet
 * the second reader still starts exactly at the second message.
 */
package com.obnodor.util.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.jupiter.api.Test;

/**
 * Tests that {@link MagicByteInputStream} ends each message at the magic bytes and leaves the next
 * message unread, as the zipped serializer protocol needs it.
 */
public class MagicByteInputStreamTest
{
	/** The magic bytes. */
	private static final byte[] MAGIC = new byte[] {(byte)0x90, 0x18, (byte)0xFF};
	
	/**
	 * Two messages on one stream are read one after the other.
	 * 
	 * @throws Exception if reading fails
	 */
	@Test
	public void testMessages() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {1, 2, 3, 4});
		out.write(MAGIC);
		out.write(new byte[] {5, 6});
		out.write(MAGIC);
		
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		
		MagicByteInputStream first = new MagicByteInputStream(in, MAGIC, true);
		
		byte[] byFirst = new byte[2];
		// Only two of the four payload bytes are read, and bytes 3 and 4 must not reach the second
		// reader, which the later check for {5, 6} confirms.
		first.read(byFirst);
		
		assertArrayEquals(new byte[] {1, 2}, byFirst);
		// The marker ending the first message is reported even though the caller never read bytes
		// 3 and 4.
		assertTrue(first.readMagicByte());
		
		MagicByteInputStream second = new MagicByteInputStream(in, MAGIC, true);
		
		// readAllBytes ends at the marker, so neither the magic bytes nor anything after them is
		// part of the result.
		assertArrayEquals(new byte[] {5, 6}, second.readAllBytes());
		assertTrue(second.readMagicByte());
	}
	
}	// MagicByteInputStreamTest
