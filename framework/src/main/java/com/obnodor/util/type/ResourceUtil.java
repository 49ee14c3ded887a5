/*
 * Resolves resources by name through a fixed chain: first the archives of the current loader
 * state, then a list of class loaders built fresh for each lookup. The current state is the one a
 * ResourceLoaderContext put in the thread-local slot, otherwise a global state shared by all
 * threads, and archive and default loader changes always act on that current state. A separate
 * thread-local class loader joins the chain. The location helpers find a class file through the
 * same loaders and cut its URL back to the jar or directory that holds it.
 */
package com.obnodor.util.type;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Loads resources and finds the locations of classes. Resources are searched in the resource archives, the
 * default class loader, the thread class loader, the context class loader of the thread and the loader of
 * this class, in this order. A {@link ResourceLoaderContext} gives a thread its own default class loader and
 * archives.
 */
public final class ResourceUtil
{
	/** the global loader state. */
	private static final ResourceLoader GLOBAL = new ResourceLoader();
	
	/** the loader state of a thread, set by a context. */
	private static final ThreadLocal<ResourceLoader> THREAD_LOADER = new ThreadLocal<ResourceLoader>();
	
	/** the class loader of a thread. */
	private static final ThreadLocal<ClassLoader> THREAD_CLASSLOADER = new ThreadLocal<ClassLoader>();
	
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private ResourceUtil()
	{
	}
	
	/**
	 * Gets a resource stream with the default search order.
	 * 
	 * @param pPath the resource path, e.g. <code>/com/obnodor/x.xml</code>
	 * @return the stream, or <code>null</code> if not found
	 */
	public static InputStream getResourceAsStream(String pPath)
	{
		return getResourceAsStream(null, pPath);
	}
	
	/**
	 * Gets a resource stream, searching the given class loader first.
	 * 
	 * @param pLoader the class loader, or <code>null</code>
	 * @param pPath the resource path
	 * @return the stream, or <code>null</code> if not found
	 */
	public static InputStream getResourceAsStream(ClassLoader pLoader, String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		
		// ClassLoader lookups expect names without a leading slash, unlike
		// Class.getResourceAsStream, so slashes are stripped.
		String sName = toName(pPath);
		
		// The loop runs over a snapshot copy, so archives added meanwhile by other threads don't
		// disturb it, and the first non-null stream wins.
		for (IResourceArchive archive : getLoader().getResourceArchives())
		{
			InputStream in = archive.getInputStream(sName);
			
			if (in != null)
			{
				return in;
			}
		}
		
		// pLoader only goes first, and the remaining loaders still follow if it lacks the
		// resource.
		for (ClassLoader loader : getClassLoaders(pLoader))
		{
			InputStream in = loader.getResourceAsStream(sName);
			
			if (in != null)
			{
				return in;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the URL of a resource. A path to an existing file gives the URL of that file.
	 * 
	 * @param pPath the resource path or the path of a file
	 * @return the URL, or <code>null</code> if not found
	 */
	public static URL getResource(String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		
		File file = new File(pPath);
		
		// Only an absolute path to an existing regular file returns early, e.g. an existing
		// /etc/x.xml gives file:/etc/x.xml. Anything else is searched as a resource name such as
		// etc/x.xml.
		if (file.isAbsolute() && file.isFile())
		{
			try
			{
				return file.toURI().toURL();
			}
			catch (MalformedURLException mue)
			{
				// not a valid file URL, search the resources
			}
		}
		
		String sName = toName(pPath);
		
		for (IResourceArchive archive : getLoader().getResourceArchives())
		{
			URL url = archive.getURL(sName);
			
			if (url != null)
			{
				return url;
			}
		}
		
		// No first loader is given here, so the chain starts with the default class loader.
		for (ClassLoader loader : getClassLoaders(null))
		{
			URL url = loader.getResource(sName);
			
			if (url != null)
			{
				return url;
			}
		}
		
		return null;
	}
	
	/**
	 * Gets the URLs of all resources with a path, from all class loaders. A class loader that
	 * fails to search is skipped.
	 * 
	 * @param pPath the resource path
	 * @return the URLs
	 */
	public static Enumeration<URL> getResources(String pPath)
	{
		// The set drops a URL reported by several loaders, as when a loader and its parent both
		// find one jar, and it keeps the search order.
		Set<URL> urls = new LinkedHashSet<URL>();
		
		if (pPath != null)
		{
			String sName = toName(pPath);
			
			for (IResourceArchive archive : getLoader().getResourceArchives())
			{
				URL url = archive.getURL(sName);
				
				if (url != null)
				{
					urls.add(url);
				}
			}
			
			for (ClassLoader loader : getClassLoaders(null))
			{
				try
				{
					urls.addAll(Collections.list(loader.getResources(sName)));
				}
				catch (IOException ioe)
				{
					// this loader can not search, the others still can
				}
			}
		}
		
		// The result is empty, never null, for a null path or when nothing matches.
		return Collections.enumeration(urls);
	}
	
	/**
	 * Adds a resource archive to the current loader state.
	 * 
	 * @param pArchive the archive
	 */
	public static void addResourceArchive(IResourceArchive pArchive)
	{
		// Inside a ResourceLoaderContext only that thread's context gets the archive; otherwise it
		// goes to the global state seen by every thread without a context.
		ResourceLoader loader = getLoader();
		
		synchronized (loader.archives)
		{
			loader.archives.add(pArchive);
		}
	}
	
	/**
	 * Removes all resource archives of the current loader state.
	 */
	public static void removeAllResourceArchives()
	{
		ResourceLoader loader = getLoader();
		
		// Clearing inside a context leaves the global archives untouched.
		synchronized (loader.archives)
		{
			loader.archives.clear();
		}
	}
	
	/**
	 * Gets the default class loader of the current loader state.
	 * 
	 * @return the class loader, or <code>null</code>
	 */
	public static ClassLoader getDefaultClassLoader()
	{
		return getLoader().defaultClassLoader;
	}
	
	/**
	 * Sets the default class loader of the current loader state.
	 * 
	 * @param pLoader the class loader, or <code>null</code>
	 */
	public static void setDefaultClassLoader(ClassLoader pLoader)
	{
		// This is written without the archive lock and, like archive changes, affects only the
		// current state.
		getLoader().defaultClassLoader = pLoader;
	}
	
	/**
	 * Gets the class loader of the current thread.
	 * 
	 * @return the class loader, or <code>null</code> if none was set
	 */
	public static ClassLoader getThreadClassLoader()
	{
		return THREAD_CLASSLOADER.get();
	}
	
	/**
	 * Sets the class loader of the current thread.
	 * 
	 * @param pLoader the class loader, or <code>null</code> to remove it
	 */
	public static void setThreadClassLoader(ClassLoader pLoader)
	{
		if (pLoader == null)
		{
			THREAD_CLASSLOADER.remove();
		}
		else
		{
			THREAD_CLASSLOADER.set(pLoader);
		}
	}
	
	/**
	 * Gets the class loader for the resources of an object: the thread class loader, the default class
	 * loader, the loader of the object's class, or the loader of this class.
	 * 
	 * @param pObject the object (or class), or <code>null</code>
	 * @return the class loader
	 */
	public static ClassLoader getResourceClassLoader(Object pObject)
	{
		// The thread class loader comes before the default loader here, the reverse of the search
		// chain. With neither set, a String argument yields a null bootstrap loader, so the loader
		// of this class is used.
		ClassLoader loader = getThreadClassLoader();
		
		if (loader == null)
		{
			loader = getDefaultClassLoader();
		}
		
		if (loader == null && pObject != null)
		{
			// A Class argument is used directly, and any other object stands for its runtime
			// class.
			loader = (pObject instanceof Class<?> ? (Class<?>)pObject : pObject.getClass()).getClassLoader();
		}
		
		if (loader == null)
		{
			loader = ResourceUtil.class.getClassLoader();
		}
		
		return loader;
	}
	
	/**
	 * Gets the resource path of a class, e.g. <code>/java/lang/String.class</code>.
	 * 
	 * @param pClass the class
	 * @return the resource path
	 */
	public static String getFqClassName(Class<?> pClass)
	{
		return getFqClassName(pClass.getName());
	}
	
	/**
	 * Gets the resource path of a class name, e.g. <code>/java/lang/String.class</code>.
	 * 
	 * @param pClassName the class name
	 * @return the resource path
	 */
	public static String getFqClassName(String pClassName)
	{
		// Nested class names keep their dollar sign, e.g. a.B$C gives /a/B$C.class.
		return "/" + pClassName.replace('.', '/') + ".class";
	}
	
	/**
	 * Gets the package name of a class.
	 * 
	 * @param pClass the class
	 * @return the package name, empty for the default package
	 */
	public static String getPackage(Class<?> pClass)
	{
		String sName = pClass.getName();
		int iPos = sName.lastIndexOf('.');
		
		// For a nested class, the dollar part sits in the last segment, so a.B$C gives a.
		return iPos < 0 ? "" : sName.substring(0, iPos);
	}
	
	/**
	 * Gets the raw location (URL form, not decoded, e.g. <code>file:/opt/lib/app.jar</code>) of the jar file or
	 * class directory that holds a resource.
	 * 
	 * @param pPath the resource path, e.g. from {@link #getFqClassName(Class)}
	 * @return the location, or <code>null</code> if the resource isn't found
	 */
	public static String getRawLocationForClass(String pPath)
	{
		return getRawLocationForClass(null, pPath);
	}
	
	/**
	 * Gets the raw location (URL form, not decoded) of the jar file or class directory that holds a resource.
	 * 
	 * @param pLoader the class loader to search first, or <code>null</code>
	 * @param pPath the resource path
	 * @return the location, or <code>null</code> if the resource isn't found
	 */
	public static String getRawLocationForClass(ClassLoader pLoader, String pPath)
	{
		if (pPath == null)
		{
			return null;
		}
		
		String sName = toName(pPath);
		
		URL url = null;
		
		// Only class loaders are searched here, not the resource archives.
		for (ClassLoader loader : getClassLoaders(pLoader))
		{
			url = loader.getResource(sName);
			
			if (url != null)
			{
				break;
			}
		}
		
		if (url == null)
		{
			return null;
		}
		
		String sUrl = url.toExternalForm();
		
		// Example: jar:file:/opt/lib/app.jar!/a/B.class loses the jar: prefix and everything from
		// !/, which leaves file:/opt/lib/app.jar.
		if (sUrl.startsWith("jar:"))
		{
			sUrl = sUrl.substring(4);
			
			int iPos = sUrl.indexOf("!/");
			
			if (iPos >= 0)
			{
				sUrl = sUrl.substring(0, iPos);
			}
		}
		else if (sUrl.endsWith(sName))
		{
			// For file:/opt/classes/a/B.class the resource name is cut off, leaving
			// file:/opt/classes/ with its trailing slash. Other URL forms are returned whole.
			sUrl = sUrl.substring(0, sUrl.length() - sName.length());
		}
		
		return sUrl;
	}
	
	/**
	 * Gets the file path of the jar file or class directory that holds a resource.
	 * 
	 * @param pPath the resource path, e.g. from {@link #getFqClassName(Class)}
	 * @return the path, or <code>null</code> if the resource isn't found
	 */
	public static String getLocationForClass(String pPath)
	{
		String sRaw = getRawLocationForClass(null, pPath);
		
		if (sRaw == null)
		{
			return null;
		}
		
		String sPath = sRaw;
		
		// Only file URLs lose their scheme; other schemes keep their prefix and are just decoded.
		if (sPath.startsWith("file:"))
		{
			sPath = sPath.substring(5);
			
			// file:///C:/ or file:/C:/ on windows
			while (sPath.startsWith("//"))
			{
				sPath = sPath.substring(1);
			}
			
			// A drive letter path loses its leading slash, e.g. /C:/lib becomes C:/lib.
			if (sPath.length() > 2 && sPath.charAt(0) == '/' && sPath.charAt(2) == ':')
			{
				sPath = sPath.substring(1);
			}
		}
		
		// A literal + stays a plus, as in HttpUtil.decodeURL, so a directory named a+b is found.
		sPath = URLDecoder.decode(sPath.replace("+", "%2B"), StandardCharsets.UTF_8);
		
		// new File turns slashes into the platform separator.
		return new File(sPath).getAbsolutePath();
	}
	
	/**
	 * Gets the directory of the jar file that holds a resource, or the class directory.
	 * 
	 * @param pPath the resource path
	 * @return the directory path, or <code>null</code> if the resource isn't found
	 */
	public static String getPathForClass(String pPath)
	{
		String sLocation = getLocationForClass(pPath);
		
		if (sLocation == null)
		{
			return null;
		}
		
		File file = new File(sLocation);
		
		// A class directory is returned itself, and a jar location gives its folder, e.g.
		// /opt/lib/app.jar gives /opt/lib.
		if (file.isDirectory())
		{
			return file.getAbsolutePath();
		}
		
		File parent = file.getParentFile();
		
		return parent == null ? null : parent.getAbsolutePath();
	}
	
	/**
	 * Sets the loader state of the current thread.
	 * 
	 * @param pLoader the state, or <code>null</code> for the global state
	 * @return the previous state of the thread, or <code>null</code>
	 */
	static ResourceLoader setThreadResourceLoader(ResourceLoader pLoader)
	{
		// The old value is returned so that a context can restore it later. Passing null removes
		// the entry, which makes getLoader fall back to the global state.
		ResourceLoader previous = THREAD_LOADER.get();
		
		if (pLoader == null)
		{
			THREAD_LOADER.remove();
		}
		else
		{
			THREAD_LOADER.set(pLoader);
		}
		
		return previous;
	}
	
	/**
	 * Gets the loader state of the current thread.
	 * 
	 * @return the state, or <code>null</code> if the global state is used
	 */
	static ResourceLoader getThreadResourceLoader()
	{
		return THREAD_LOADER.get();
	}
	
	/**
	 * Gets the current loader state.
	 * 
	 * @return the thread's or the global state
	 */
	private static ResourceLoader getLoader()
	{
		ResourceLoader loader = THREAD_LOADER.get();
		
		// No entry means no context is active in this thread.
		return loader != null ? loader : GLOBAL;
	}
	
	/**
	 * Gets the class loaders in search order, without duplicates.
	 * 
	 * @param pFirst the loader to search first, or <code>null</code>
	 * @return the loaders
	 */
	private static List<ClassLoader> getClassLoaders(ClassLoader pFirst)
	{
		// The set keeps insertion order and ignores repeats, so a loader that is both the context
		// loader and this class's loader appears once, at its earlier position.
		Set<ClassLoader> set = new LinkedHashSet<ClassLoader>();
		
		if (pFirst != null)
		{
			set.add(pFirst);
		}
		
		// This reads the current state, so a context's own default loader takes the place of the
		// global one.
		ClassLoader loader = getDefaultClassLoader();
		
		if (loader != null)
		{
			set.add(loader);
		}
		
		loader = getThreadClassLoader();
		
		if (loader != null)
		{
			set.add(loader);
		}
		
		// The context class loader is read on every call, so a later change on the thread is
		// picked up.
		loader = Thread.currentThread().getContextClassLoader();
		
		if (loader != null)
		{
			set.add(loader);
		}
		
		loader = ResourceUtil.class.getClassLoader();
		
		// getClassLoader returns null for a class loaded by the bootstrap loader, hence the check.
		if (loader != null)
		{
			set.add(loader);
		}
		
		return new ArrayList<ClassLoader>(set);
	}
	
	/**
	 * Gets the class loader resource name of a path (without leading <code>/</code>).
	 * 
	 * @param pPath the path
	 * @return the name
	 */
	private static String toName(String pPath)
	{
		// Example: \com\x.xml and //com/x.xml both become com/x.xml, and an all-slash path becomes
		// the empty name.
		String sName = pPath.replace('\\', '/');
		
		while (sName.startsWith("/"))
		{
			sName = sName.substring(1);
		}
		
		return sName;
	}
	
}	// ResourceUtil
