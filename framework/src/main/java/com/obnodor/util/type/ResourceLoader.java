/*
 * Holds a default class loader and a list of resource archives as package-visible fields that
 * ResourceUtil reads and changes directly. The archive list serves as its own lock for copying,
 * snapshotting, adding and clearing.
 */
package com.obnodor.util.type;

import java.util.ArrayList;
import java.util.List;

/**
 * The state that resources are loaded with: the default class loader and the resource archives.
 */
public class ResourceLoader
{
	/** the default class loader. */
	ClassLoader defaultClassLoader;
	
	/** the resource archives. */
	final List<IResourceArchive> archives = new ArrayList<IResourceArchive>();
	
	/**
	 * Creates an empty loader state.
	 */
	public ResourceLoader()
	{
	}
	
	/**
	 * Creates a copy of a loader state.
	 * 
	 * @param pLoader the state to copy, or <code>null</code>
	 */
	public ResourceLoader(ResourceLoader pLoader)
	{
		if (pLoader != null)
		{
			// Copying under the source's lock means the copy never sees a half-changed list.
			synchronized (pLoader.archives)
			{
				defaultClassLoader = pLoader.defaultClassLoader;
				archives.addAll(pLoader.archives);
			}
		}
	}
	
	/**
	 * Gets a snapshot of the resource archives.
	 * 
	 * @return the archives
	 */
	public List<IResourceArchive> getResourceArchives()
	{
		synchronized (archives)
		{
			return new ArrayList<IResourceArchive>(archives);
		}
	}
	
}	// ResourceLoader
