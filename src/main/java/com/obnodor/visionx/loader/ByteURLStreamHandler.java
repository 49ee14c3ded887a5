package com.obnodor.visionx.loader;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * {@link URLStreamHandler} for data provided in a byte array,
 * normally used with protocol "jvx".
 */
public class ByteURLStreamHandler extends URLStreamHandler
{
	/** The data for this handler's URLs. */
	private final byte[] data;

	/**
	 * Every URL opened through this handler serves the same array, whatever its path.
	 */
	public ByteURLStreamHandler(byte[] data)
	{
		this.data = data;
	}

	@Override
	public URLConnection openConnection(URL u)
	{
		return new ByteURLConnection(u, data);
	}
}
