package com.obnodor.visionx.loader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * {@link URLConnection} for data provided in a byte array.
 */
public class ByteURLConnection extends URLConnection
{
	/** The data for this connection. */
	private final byte[] data;

	/**
	 * Creates a new ByteURLConnection for the given {@link URL} to get a {@link InputStream} for the given
	 * data.
	 *
	 * @param url the url for this connection
	 * @param data the data for which to return an {@link InputStream}
	 */
	public ByteURLConnection(URL url, byte[] data)
	{
		super(url);

		this.data = data;
		
		// Caching is turned off so every connection reads the byte array it was given, not a
		// stream cached under the same URL.
		setUseCaches(false);
	}
	
	@Override
	public void connect()
	{
		// Already connected/no connect necessary.
	}

	@Override
	public InputStream getInputStream()
	{
		// A null array yields a null stream instead of an exception, so callers must check the
		// result.
		if (data == null)
		{
			return null;
		}
		else
		{
			// Each call returns a fresh stream positioned at the start, so the data can be read
			// again.
			return new ByteArrayInputStream(data);
		}
	}
}
