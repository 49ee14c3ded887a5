/*
 * Null-tolerant converters between bytes or text and Base64, lower case hex and URL-encoded forms,
 * built on java.util.Base64 and URLEncoder/URLDecoder. Every method returns null for null input.
 * The String hex and URL variants use UTF-8 unless told otherwise. The path-part methods adjust
 * the form encoding so that spaces and plus signs survive in paths.
 */
package com.obnodor.util.type;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Encodes and decodes Base64, hex and URL texts.
 */
public final class CodecUtil
{
	/** the hex digits. */
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private CodecUtil()
	{
	}
	
	/**
	 * Encodes bytes as Base64.
	 * 
	 * @param pData the bytes
	 * @return the Base64 text, or <code>null</code> for <code>null</code>
	 */
	public static String encodeBase64(byte[] pData)
	{
		return pData == null ? null : Base64.getEncoder().encodeToString(pData);
	}
	
	/**
	 * Decodes a Base64 text (line breaks and whitespace are ignored).
	 * 
	 * @param pText the Base64 text
	 * @return the bytes, or <code>null</code> for <code>null</code>
	 */
	public static byte[] decodeBase64(String pText)
	{
		// The MIME decoder is used so that wrapped text decodes; it skips any character outside
		// the Base64 alphabet rather than failing.
		return pText == null ? null : Base64.getMimeDecoder().decode(pText);
	}
	
	/**
	 * Encodes bytes as lower case hex.
	 * 
	 * @param pData the bytes
	 * @return the hex text, or <code>null</code> for <code>null</code>
	 */
	public static String encodeHex(byte[] pData)
	{
		if (pData == null)
		{
			return null;
		}
		
		// Each byte takes two characters, so an empty array yields an empty string.
		char[] result = new char[pData.length * 2];
		
		for (int i = 0; i < pData.length; i++)
		{
			// The right shift sign-extends the byte, so the mask is needed: for 0xAB (-85), -85 >>
			// 4 is -6 and -6 & 0xF is 10, giving 'a'; the low nibble 0xB then gives 'b'.
			result[i * 2] = HEX[(pData[i] >> 4) & 0xF];
			result[i * 2 + 1] = HEX[pData[i] & 0xF];
		}
		
		return new String(result);
	}
	
	/**
	 * Encodes the UTF-8 bytes of a text as hex.
	 * 
	 * @param pText the text
	 * @return the hex text, or <code>null</code> for <code>null</code>
	 */
	public static String encodeHex(String pText)
	{
		return pText == null ? null : encodeHex(pText.getBytes(StandardCharsets.UTF_8));
	}
	
	/**
	 * Decodes a hex text to bytes.
	 * 
	 * @param pHex the hex text
	 * @return the bytes, or <code>null</code> for <code>null</code>
	 */
	public static byte[] decodeHexAsBytes(String pHex)
	{
		if (pHex == null)
		{
			return null;
		}
		
		String sHex = pHex.trim();
		
		// Only surrounding whitespace is trimmed. An odd count cannot form whole bytes, so for
		// example "abc" fails here.
		if (sHex.length() % 2 != 0)
		{
			throw new IllegalArgumentException("Hex text has an odd length");
		}
		
		byte[] result = new byte[sHex.length() / 2];
		
		for (int i = 0; i < result.length; i++)
		{
			// Character.digit accepts both upper and lower case digits and returns -1 for anything
			// else, which the check below turns into an exception.
			int iHigh = Character.digit(sHex.charAt(i * 2), 16);
			int iLow = Character.digit(sHex.charAt(i * 2 + 1), 16);
			
			if (iHigh < 0 || iLow < 0)
			{
				throw new IllegalArgumentException("Invalid hex character at " + (i * 2));
			}
			
			// For example, "7f" gives 7 << 4 | 15 = 127.
			result[i] = (byte)((iHigh << 4) | iLow);
		}
		
		return result;
	}
	
	/**
	 * Decodes a hex text to a UTF-8 text.
	 * 
	 * @param pHex the hex text
	 * @return the text, or <code>null</code> for <code>null</code>
	 */
	public static String decodeHex(String pHex)
	{
		byte[] data = decodeHexAsBytes(pHex);
		
		return data == null ? null : new String(data, StandardCharsets.UTF_8);
	}
	
	/**
	 * Encodes a URL query parameter (form encoding, space as <code>+</code>), UTF-8.
	 * 
	 * @param pText the text
	 * @return the encoded text, or <code>null</code> for <code>null</code>
	 */
	public static String encodeURLParameter(String pText)
	{
		return pText == null ? null : URLEncoder.encode(pText, StandardCharsets.UTF_8);
	}
	
	/**
	 * Decodes a URL query parameter (form encoding), UTF-8.
	 * 
	 * @param pText the encoded text
	 * @return the text, or <code>null</code> for <code>null</code>
	 */
	public static String decodeURLParameter(String pText)
	{
		return pText == null ? null : URLDecoder.decode(pText, StandardCharsets.UTF_8);
	}
	
	/**
	 * Encodes a URL path part (space as <code>%20</code>), UTF-8.
	 * 
	 * @param pText the text
	 * @return the encoded text, or <code>null</code> for <code>null</code>
	 */
	public static String encodeURLPart(String pText)
	{
		return encodeURLPart(pText, "UTF-8");
	}
	
	/**
	 * Encodes a URL path part (space as <code>%20</code>).
	 * 
	 * @param pText the text
	 * @param pEncoding the character encoding, <code>null</code> for UTF-8
	 * @return the encoded text, or <code>null</code> for <code>null</code>
	 */
	public static String encodeURLPart(String pText, String pEncoding)
	{
		if (pText == null)
		{
			return null;
		}
		
		Charset charset = pEncoding == null ? StandardCharsets.UTF_8 : Charset.forName(pEncoding);
		
		// URLEncoder produces form encoding, so plus signs are turned back into %20 for spaces and
		// the encoded tilde is restored: "a b~" becomes "a%20b~". A literal plus was already
		// encoded as %2B and is not affected. Unknown encoding names make Charset.forName throw.
		return URLEncoder.encode(pText, charset).replace("+", "%20").replace("%7E", "~");
	}
	
	/**
	 * Decodes a URL path part; a <code>+</code> stays a plus.
	 * 
	 * @param pText the encoded text
	 * @return the text, or <code>null</code> for <code>null</code>
	 */
	public static String decodeURLPart(String pText)
	{
		// Protecting plus as %2B before form decoding keeps it a plus instead of a space:
		// "a+b%20c" decodes to "a+b c".
		return pText == null ? null : URLDecoder.decode(pText.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
	
}	// CodecUtil
