package com.obnodor.util.type;

import java.io.InputStream;
import java.net.URL;

/**
 * An archive of resources (e.g. a zip in memory) that {@link ResourceUtil} searches before the class loaders.
 */
public interface IResourceArchive
{
	/**
	 * Gets the stream of a resource.
	 * 
	 * @param pResourceName the resource name, without leading <code>/</code>
	 * @return the stream, or <code>null</code> if the archive doesn't contain the resource
	 */
	public InputStream getInputStream(String pResourceName);
	
	/**
	 * Gets the URL of a resource.
	 * 
	 * @param pResourceName the resource name, without leading <code>/</code>
	 * @return the URL, or <code>null</code> if the archive doesn't contain the resource
	 */
	public URL getURL(String pResourceName);
	
}	// IResourceArchive
