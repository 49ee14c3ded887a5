/*
 * Sends each serialized request as one HTTP POST to the server url. getOutputStream opens the
 * request and keeps it in a field, and getInputStream takes it back out once the body is written.
 * open is retried after a growing delay when the server cannot be reached. writeContent posts a
 * file's bytes to the upload url and wraps the key the server answers with in a RemoteFileHandle.
 */
package com.obnodor.rad.remote.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import com.obnodor.rad.remote.AbstractSerializedConnection;
import com.obnodor.rad.remote.ISerializer;

import jvx.rad.io.IFileHandle;
import jvx.rad.io.IUploadExecutor;
import jvx.rad.io.RemoteFileHandle;
import jvx.rad.remote.ConnectionInfo;

/**
 * The <code>HttpConnection</code> sends the serialized requests of a connection as HTTP POST
 * requests to a server url. Files are uploaded to the upload url: the response is the key under
 * which the server keeps the content.
 */
public class HttpConnection extends AbstractSerializedConnection implements IUploadExecutor
{
	/** the number of tries to open a session, if retries are enabled. */
	private static final int OPEN_TRIES = 3;
	
	/** the server url. */
	private final String serverUrl;
	
	/** the url for uploads. */
	private String uploadUrl;
	
	/** the url for downloads. */
	private String downloadUrl;
	
	/** the connection timeout in milliseconds, <code>0</code> for none. */
	private int connectionTimeout;
	
	/** whether opening a session is retried when the server can not be reached. */
	private boolean retryDuringOpen = true;
	
	/** the current HTTP request. */
	private HttpURLConnection request;
	
	/**
	 * Creates a new <code>HttpConnection</code> with a {@link com.obnodor.rad.remote.UniversalSerializer}.
	 * 
	 * @param pServerUrl the server url
	 */
	public HttpConnection(String pServerUrl)
	{
		this(pServerUrl, null);
	}
	
	/**
	 * Creates a new <code>HttpConnection</code>.
	 * 
	 * @param pServerUrl the server url
	 * @param pSerializer the serializer
	 */
	public HttpConnection(String pServerUrl, ISerializer pSerializer)
	{
		super(pSerializer);
		
		serverUrl = pServerUrl;
	}
	
	/**
	 * Gets the server url.
	 * 
	 * @return the url
	 */
	public String getServerUrl()
	{
		return serverUrl;
	}
	
	/**
	 * Sets the url for uploads.
	 * 
	 * @param pUrl the url
	 */
	public void setUploadURL(String pUrl)
	{
		uploadUrl = pUrl;
	}
	
	/**
	 * Gets the url for uploads.
	 * 
	 * @return the url, or <code>null</code>
	 */
	public String getUploadURL()
	{
		return uploadUrl;
	}
	
	/**
	 * Sets the url for downloads.
	 * 
	 * @param pUrl the url
	 */
	public void setDownloadURL(String pUrl)
	{
		downloadUrl = pUrl;
	}
	
	/**
	 * Gets the url for downloads.
	 * 
	 * @return the url, or <code>null</code>
	 */
	public String getDownloadURL()
	{
		return downloadUrl;
	}
	
	/**
	 * Sets the connection timeout.
	 * 
	 * @param pTimeout the timeout in milliseconds, <code>0</code> for none
	 */
	public void setConnectionTimeout(int pTimeout)
	{
		connectionTimeout = pTimeout;
	}
	
	/**
	 * Gets the connection timeout.
	 * 
	 * @return the timeout in milliseconds
	 */
	public int getConnectionTimeout()
	{
		return connectionTimeout;
	}
	
	/**
	 * Sets whether opening a session is retried when the server can not be reached.
	 * 
	 * @param pRetry <code>true</code> to retry
	 */
	public void setRetryDuringOpen(boolean pRetry)
	{
		retryDuringOpen = pRetry;
	}
	
	/**
	 * Gets whether opening a session is retried.
	 * 
	 * @return <code>true</code> if retried
	 */
	public boolean isRetryDuringOpen()
	{
		return retryDuringOpen;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void open(ConnectionInfo pConnectionInfo) throws Throwable
	{
		// With retries on, a session open is tried up to three times. With retries off, a failure
		// is thrown at once.
		int iTries = retryDuringOpen ? OPEN_TRIES : 1;
		
		for (int i = 1; ; i++)
		{
			try
			{
				super.open(pConnectionInfo);
				
				return;
			}
			catch (jvx.rad.remote.CommunicationException ce)
			{
				// Only CommunicationException is retried. An error the server sends back for the
				// command itself is thrown on the first attempt.
				if (i >= iTries)
				{
					throw ce;
				}
				
				// The failed attempt already took the changed properties from the connection info.
				// Marking all of them changed lets the next attempt take them again.
				pConnectionInfo.markAllChanged();
				
				// The delay grows with each try: 1 s after the first failure and 2 s after the
				// second. The third failure is thrown.
				Thread.sleep(1000L * i);
			}
		}
	}
	
	/**
	 * Opens a POST request.
	 * 
	 * @param pUrl the url
	 * @return the request
	 * @throws IOException if the url can not be opened
	 */
	private HttpURLConnection openRequest(String pUrl) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection)new URL(pUrl).openConnection();
		
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setDoInput(true);
		con.setUseCaches(false);
		con.setRequestProperty("Content-Type", "application/octet-stream");
		
		// A timeout of 0 or less leaves the connect timeout at the HttpURLConnection default.
		if (connectionTimeout > 0)
		{
			con.setConnectTimeout(connectionTimeout);
		}
		
		return con;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected OutputStream getOutputStream() throws Throwable
	{
		request = openRequest(serverUrl);
		
		return request.getOutputStream();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected InputStream getInputStream() throws Throwable
	{
		// This must follow getOutputStream, which set request. Clearing the field first means a
		// request is never read twice, even when the status check below throws.
		HttpURLConnection con = request;
		
		request = null;
		
		// A non-200 status becomes an IOException, which send wraps in a CommunicationException.
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("HTTP " + con.getResponseCode() + ": " + con.getResponseMessage());
		}
		
		return con.getInputStream();
	}
	
	/**
	 * Uploads the content of a file handle to the upload url.
	 * 
	 * @param pFileHandle the file handle
	 * @return the remote file handle with the key the server keeps the content under
	 * @throws Throwable if the upload fails
	 */
	public IFileHandle writeContent(IFileHandle pFileHandle) throws Throwable
	{
		if (uploadUrl == null)
		{
			throw new IOException("No upload url set!");
		}
		
		String sName = pFileHandle.getFileName();
		
		// The file name is a query parameter, joined with "&" if the upload url already has a "?"
		// and with "?" otherwise. A null name is sent empty, and a name like "a b.txt" is
		// URL-encoded as "a+b.txt".
		HttpURLConnection con = openRequest(uploadUrl + (uploadUrl.indexOf('?') >= 0 ? "&" : "?") + "FILENAME=" 
				                            + URLEncoder.encode(sName == null ? "" : sName, "UTF-8"));
		
		OutputStream os = con.getOutputStream();
		InputStream in = pFileHandle.getInputStream();
		
		try
		{
			// The whole content is streamed as the POST body. Both streams are closed even if the
			// copy fails.
			in.transferTo(os);
		}
		finally
		{
			in.close();
			os.close();
		}
		
		if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
		{
			throw new IOException("Upload failed, HTTP " + con.getResponseCode() + ": " + con.getResponseMessage());
		}
		
		InputStream isResponse = con.getInputStream();
		
		String sKey;
		
		try
		{
			// The response body, decoded as UTF-8 and trimmed, is the server's key for the
			// uploaded content.
			sKey = new String(isResponse.readAllBytes(), StandardCharsets.UTF_8).trim();
		}
		finally
		{
			isResponse.close();
		}
		
		RemoteFileHandle handle = new RemoteFileHandle(sName);
		
		// The returned handle holds only the name and the server's key, not the content.
		handle.setObjectCacheKey(sKey);
		
		return handle;
	}
	
}	// HttpConnection
