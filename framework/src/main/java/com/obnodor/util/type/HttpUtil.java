/*
 * Provides stateless HTTP helpers: cache validators derived from a file's length and modification
 * time, path decoding that keeps literal plus signs, escaping of the five HTML special characters,
 * and a blocking POST that sends a stream as an octet-stream body and returns the response bytes.
 * The methods share no state and can be called in any order.
 */
package com.obnodor.util.type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

/**
 * HTTP helpers: caching headers, URL decoding, HTML escaping and simple POST requests.
 */
public final class HttpUtil
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private HttpUtil()
	{
	}
	
	/**
	 * Gets the ETag of a file, built from its length and modification time.
	 * 
	 * @param pFile the file
	 * @return the weak ETag, e.g. <code>W/"1024-1700000000000"</code>
	 */
	public static String getETag(File pFile)
	{
		// Both parts change when the file is rewritten or resized, so the tag changes too. A
		// missing file has length 0 and time 0, so all missing files share the tag W/"0-0".
		return "W/\"" + pFile.length() + "-" + pFile.lastModified() + "\"";
	}
	
	/**
	 * Gets the modification time of a file as HTTP date.
	 * 
	 * @param pFile the file
	 * @return the date, e.g. <code>Tue, 14 Nov 2023 22:13:20 GMT</code>
	 */
	public static String getLastModified(File pFile)
	{
		// The epoch milliseconds are placed at UTC offset so the formatter writes GMT.
		// Milliseconds are dropped by the format, and a missing file yields the epoch itself.
		return DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(pFile.lastModified()).atOffset(ZoneOffset.UTC));
	}
	
	/**
	 * Decodes a URL path, UTF-8; a <code>+</code> stays a plus.
	 * 
	 * @param pURL the encoded path
	 * @return the decoded path, or <code>null</code> for <code>null</code>
	 */
	public static String decodeURL(String pURL)
	{
		// URLDecoder turns + into a space, as in form encoding; escaping it to %2B first makes it
		// decode back to a plus, e.g. a+b%20c becomes a+b c.
		return pURL == null ? null : URLDecoder.decode(pURL.replace("+", "%2B"), StandardCharsets.UTF_8);
	}
	
	/**
	 * Escapes the HTML special characters.
	 * 
	 * @param pText the text
	 * @return the escaped text, or <code>null</code> for <code>null</code>
	 */
	public static String escapeHtml(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		
		// Sixteen extra chars leave room for a few entities before the builder has to grow.
		StringBuilder sb = new StringBuilder(pText.length() + 16);
		
		for (int i = 0, len = pText.length(); i < len; i++)
		{
			char ch = pText.charAt(i);
			
			// Both quote kinds are escaped, so the result fits element text and attributes in
			// either quote style. Each & is escaped, so an existing entity such as &lt; becomes
			// &amp;lt;.
			switch (ch)
			{
				case '<':
					sb.append("&lt;");
					break;
				case '>':
					sb.append("&gt;");
					break;
				case '&':
					sb.append("&amp;");
					break;
				case '"':
					sb.append("&quot;");
					break;
				case '\'':
					sb.append("&#39;");
					break;
				default:
					sb.append(ch);
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Sends the content of a stream with a POST request and closes the stream.
	 * 
	 * @param pURL the URL
	 * @param pContent the request body
	 * @return the response body
	 * @throws IOException if the request fails or the response status is not 2xx
	 */
	public static byte[] post(String pURL, InputStream pContent) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection)new URL(pURL).openConnection();
		
		try
		{
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			// Timeouts are in milliseconds: 15 s to connect and 30 s for each read wait. A stalled
			// server then raises a SocketTimeoutException, which is an IOException.
			con.setConnectTimeout(15000);
			con.setReadTimeout(30000);
			con.setRequestProperty("Content-Type", "application/octet-stream");
			
			// Closing the output stream completes the request body before the status is read
			// below.
			try (OutputStream out = con.getOutputStream())
			{
				FileUtil.copy(pContent, true, out, false);
			}
			
			int iStatus = con.getResponseCode();
			
			// Any status outside 200..299 ends in an IOException that carries the code and the
			// reason phrase.
			if (iStatus < 200 || iStatus >= 300)
			{
				throw new IOException("POST " + pURL + " failed: " + iStatus + " " + con.getResponseMessage());
			}
			
			return FileUtil.getContent(con.getInputStream());
		}
		finally
		{
			// Runs in every case, whether the body was read or an exception was thrown.
			con.disconnect();
		}
	}
	
}	// HttpUtil
