/*
 * Converts between an int and four bytes in big-endian order; toInt reverses toByte.
 */
package com.obnodor.util.type;

/**
 * Conversion between ints and bytes (big endian).
 */
public final class ByteUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ByteUtil()
	{
	}
	
	/**
	 * Converts an int to 4 bytes, most significant first.
	 * 
	 * @param pValue the value
	 * @return the bytes
	 */
	public static byte[] toByte(int pValue)
	{
		// Unsigned shifts take each byte from high to low, e.g. 258 becomes {0, 0, 1, 2}.
		return new byte[] {(byte)(pValue >>> 24), (byte)(pValue >>> 16), (byte)(pValue >>> 8), (byte)pValue};
	}
	
	/**
	 * Reads an int from 4 bytes, most significant first.
	 * 
	 * @param pData the bytes
	 * @param pOffset the position of the first byte
	 * @return the value
	 */
	public static int toInt(byte[] pData, int pOffset)
	{
		// Masking with 0xFF stops sign extension, so a byte of -1 contributes 255 in its own place
		// instead of setting all higher bits. pData needs four bytes starting at pOffset.
		return ((pData[pOffset] & 0xFF) << 24) 
			   | ((pData[pOffset + 1] & 0xFF) << 16) 
			   | ((pData[pOffset + 2] & 0xFF) << 8) 
			   | (pData[pOffset + 3] & 0xFF);
	}
	
}	// ByteUtil
