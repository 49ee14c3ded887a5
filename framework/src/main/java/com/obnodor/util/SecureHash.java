/*
 * Wraps a MessageDigest to build a hash step by step from byte arrays, UTF-8 text and streams, and
 * returns it as lower-case hex. An instance collects data through the add methods until getHash,
 * which returns the hash and starts over with empty input. The static getHash methods handle the
 * case of a single input, and all paths share toHex for the output.
 */
package com.obnodor.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates hash values (e.g. MD5, SHA-256) as lower case hex strings.
 */
public class SecureHash
{
	/** the digest. */
	private MessageDigest digest;
	
	/**
	 * Creates a hash for an algorithm.
	 * 
	 * @param pAlgorithm the algorithm, e.g. MD5 or SHA-256
	 * @throws IllegalArgumentException if the algorithm is unknown
	 */
	public SecureHash(String pAlgorithm)
	{
		try
		{
			// An unknown algorithm becomes an unchecked IllegalArgumentException, so the
			// constructor declares no checked exception.
			digest = MessageDigest.getInstance(pAlgorithm);
		}
		catch (NoSuchAlgorithmException nsae)
		{
			throw new IllegalArgumentException("Unknown hash algorithm: " + pAlgorithm, nsae);
		}
	}
	
	/**
	 * Adds bytes.
	 * 
	 * @param pData the bytes
	 */
	public void add(byte[] pData)
	{
		if (pData != null)
		{
			// null input adds nothing, so the hash is the same as if add had not been called.
			digest.update(pData);
		}
	}
	
	/**
	 * Adds the UTF-8 bytes of a text.
	 * 
	 * @param pText the text
	 */
	public void add(String pText)
	{
		if (pText != null)
		{
			// The bytes are always UTF-8, so the hash of a text does not depend on the platform's
			// default charset.
			digest.update(pText.getBytes(StandardCharsets.UTF_8));
		}
	}
	
	/**
	 * Adds all bytes of a stream and closes the stream. A <code>null</code> stream adds nothing.
	 * 
	 * @param pStream the stream
	 * @throws IOException if reading fails
	 */
	public void add(InputStream pStream) throws IOException
	{
		if (pStream == null)
		{
			return;
		}
		
		try
		{
			byte[] buffer = new byte[8192];
			int len;
			
			// read returns -1 only at the end. A read of 0 bytes adds nothing and the loop reads
			// again.
			while ((len = pStream.read(buffer)) >= 0)
			{
				digest.update(buffer, 0, len);
			}
		}
		finally
		{
			// The stream is closed even when reading fails, so callers hand over ownership of it.
			pStream.close();
		}
	}
	
	/**
	 * Gets the hash of all added data and resets the hash.
	 * 
	 * @return the hex string
	 */
	public String getHash()
	{
		// digest() also resets the digest, so a second call without new data gives the hash of
		// empty input.
		return toHex(digest.digest());
	}
	
	/**
	 * Resets the hash.
	 */
	public void reset()
	{
		digest.reset();
	}
	
	/**
	 * Gets the hash of bytes.
	 * 
	 * @param pAlgorithm the algorithm
	 * @param pData the bytes
	 * @return the hex string
	 * @throws NoSuchAlgorithmException if the algorithm is unknown
	 */
	public static String getHash(String pAlgorithm, byte[] pData) throws NoSuchAlgorithmException
	{
		// A new digest for each call, so this method does not share state with any instance. An
		// unknown algorithm throws the checked NoSuchAlgorithmException here, unlike the stream
		// overload.
		MessageDigest md = MessageDigest.getInstance(pAlgorithm);
		
		if (pData != null)
		{
			md.update(pData);
		}
		
		return toHex(md.digest());
	}
	
	/**
	 * Gets the hash of a stream. The stream is closed.
	 * 
	 * @param pAlgorithm the algorithm
	 * @param pStream the stream
	 * @return the hex string
	 * @throws IOException if reading fails
	 */
	public static String getHash(String pAlgorithm, InputStream pStream) throws IOException
	{
		// The constructor turns an unknown algorithm into IllegalArgumentException, which is why
		// only IOException is declared.
		SecureHash hash = new SecureHash(pAlgorithm);
		hash.add(pStream);
		
		return hash.getHash();
	}
	
	/**
	 * Converts bytes to lower case hex.
	 * 
	 * @param pData the bytes
	 * @return the hex string
	 */
	private static String toHex(byte[] pData)
	{
		StringBuilder sb = new StringBuilder(pData.length * 2);
		
		for (byte b : pData)
		{
			// Each byte gives two hex digits, high nibble first. The mask drops the sign extension
			// of the shift, so the byte -1 gives 15 and 15, and the output is ff.
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		
		return sb.toString();
	}
	
}	// SecureHash
