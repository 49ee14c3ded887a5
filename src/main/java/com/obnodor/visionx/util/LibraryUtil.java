/*
 * Releases a jar file that is held open by URL class loaders so the file can be deleted or
 * replaced. release picks the loader (the external resource loader and its parent, or else this
 * class's own loader) and hands it to unloadJar, which closes the jar through a jar URL connection
 * and then reaches into the loader's internal fields by reflection. Those fields hold the jar's
 * search path, the per-jar loaders and the closeable streams, and matching entries are dropped
 * from each. Nothing happens unless setEnabled(true) was called first, and every failure is
 * swallowed, so a release attempt never throws.
 */
package com.obnodor.visionx.util;

import com.obnodor.util.Reflective;
import com.obnodor.util.type.CommonUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.WeakHashMap;
import java.util.jar.JarFile;

/**
 * checks external libraries to release files and classes.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public final class LibraryUtil
{

	// Off by default, so release is a no-op until setEnabled(true) is called.
	private static boolean bEnabled = false;
	
	// Any exception from looking up or casting the external loader leaves bFound false, so the
	// code falls back to this class's own loader.
	public static void release(File pFile)
	{
		if (bEnabled)
		{
			boolean bFound = false;
			
			try
			{
				URLClassLoader loader = (URLClassLoader)SharedUtil.getExternalResourceLoader();
				
				if (loader != null)
				{
					bFound = true;
					unloadJar(loader, pFile);			
					// The jar can also be registered on the parent loader, so the parent is
					// cleaned as well when it is a URLClassLoader.
					if (loader.getParent() instanceof URLClassLoader)
					{
						unloadJar((URLClassLoader) loader.getParent(), pFile);
					}
				}
			}
			catch (Exception e)
			{
					
			}
			
			if (!bFound)
			{
				ClassLoader loader = LibraryUtil.class.getClassLoader();
				
				if (loader instanceof URLClassLoader)
				{
					unloadJar((URLClassLoader)loader, pFile);
				}
			}
		}
	}
	
	/**
	 * Closes the jar file and removes it from the internal structures of the class loader (via reflection).
	 * 
	 * @param pLoader the class loader
	 * @param pFile the jar file
	 */
	private static void unloadJar(URLClassLoader pLoader, File pFile)
	{
		try
		{
			// For a file /opt/lib/a.jar this builds "jar:file:/opt/lib/a.jar!/", which opens a
			// JarURLConnection whose JarFile is then closed.
			URL url = new URL("jar:" + pFile.toURI().toString() + "!/");
			
			URLConnection connection = url.openConnection();
			
			if (connection instanceof JarURLConnection)
			{
				JarFile jar = ((JarURLConnection)connection).getJarFile();
				jar.close();
			}
			
		}
		catch (Exception e) 
		{
			
		}
		
		try
		{
			Field ucpField = null;
			Field closeablesField = null;
			 
			Field[] fields = pLoader.getClass().getDeclaredFields();
			// Searches only the loader's own declared fields and stops as soon as both "ucp" and
			// "closeables" have been found.
			for (int i = 0; i < fields.length && (ucpField == null || closeablesField == null); i++) 
			{
				if ("ucp".equals(fields[i].getName()))
				{
					ucpField = fields[i];
				}
				else if ("closeables".equals(fields[i].getName()))
				{
					closeablesField = fields[i];
				}
			}
			
			// A loader subclass does not declare "ucp" itself, so its direct superclass is
			// searched too; only that one level is checked.
			if (ucpField == null)
			{
				fields = pLoader.getClass().getSuperclass().getDeclaredFields();
				for (int i = 0; i < fields.length && ucpField == null; i++) 
				{
					if ("ucp".equals(fields[i].getName()))
					{
						ucpField = fields[i];
					}
				}
			}
			
			if (ucpField != null)
			{
				Object sun = Reflective.getValue(pLoader, ucpField);
				
				// The search path and its pending-URL queue are pruned in their own try, so when
				// either field is missing the per-jar loader cleanup below still runs.
				try
				{
					ArrayList path = (ArrayList)Reflective.getValue(sun, "path");
					ArrayDeque unopenedUrls = (ArrayDeque)Reflective.getValue(sun, "unopenedUrls");
					
					// The loop runs over a copy because entries are removed from path inside it.
					// Matches compare only the URL's trailing file name.
					for (URL url : new ArrayList<URL>(path))
					{
						if (url.toString().endsWith(pFile.getName()))
						{
							path.remove(url);
							unopenedUrls.remove(url);
						}
					}	
				}
				catch (Exception e)
				{
				}

				List loaders = (List)Reflective.getValue(sun, "loaders");
				
				// Runs backwards so that loaders.remove(i) does not shift any index that is still
				// to be visited.
				for (int i = loaders.size() - 1; i >= 0; i--)
				{
					Object loader = loaders.get(i);

					try
					{
						// Any "jarfile" field is looked for first in the superclass and then in
						// the class itself; setting j to the length ends the scan after the first
						// match.
						Field[] superFields = loader.getClass().getSuperclass().getDeclaredFields();
						for (int j = 0; j < superFields.length; j++) 
						{
							if ("jarfile".equals(superFields[j].getName()))
							{
								JarFile file = (JarFile)Reflective.getValue(loader, superFields[j]);
							
								if (file != null && file.getName().endsWith(pFile.getName()))
								{
									try
									{
										CommonUtil.close(file);
									}
									catch (Exception e)
									{
										
									}
									
									j = superFields.length;
								}
							}
						}
							
						Field[] loaderFields = loader.getClass().getDeclaredFields();
						for (int j = 0; j < loaderFields.length; j++) 
						{
							if ("jarfile".equals(loaderFields[j].getName()))
							{
								JarFile file = (JarFile)Reflective.getValue(loader, loaderFields[j]);
							
								if (file != null && file.getName().endsWith(pFile.getName()))
								{
									try
									{
										CommonUtil.close(file);
									}
									catch (Exception e)
									{
										
									}
									
									j = loaderFields.length;
								}
							}
						}
							
						// If there is no "jar" field or it is null, the exception is caught and
						// the loop moves on to the next loader.
						JarFile jar = (JarFile)Reflective.getValue(loader, "jar");
						
						if (jar.getName().endsWith(pFile.getName()))
						{
							CommonUtil.close(loader);
							
							try
							{
								CommonUtil.close(jar);
							}
							catch (Throwable e)
							{
								
							}

							loaders.remove(i);

							HashMap<String, Object> lmap = 
								(HashMap<String, Object>)Reflective.getValue(sun, "lmap");
							
							// The entries are iterated from a copy of lmap, so keys can be removed
							// from the live map during the loop. Values are compared by identity
							// with the removed loader.
							Set<Map.Entry<String, Object>> entries = 
								new HashMap<String, Object>(lmap).entrySet();
							
							for (Map.Entry<String, Object> entry : entries)
							{
								if (entry.getValue() == loader)
								{
									lmap.remove(entry.getKey());
									try
									{
										Stack<URL> urls = (Stack<URL>)Reflective.getValue(sun, "urls");
										
										// Runs backwards so that urls.remove(j) leaves the indices
										// still to be checked unchanged.
										for (int j = urls.size() - 1; j >= 0; j--)
										{
											if (urls.elementAt(j).toString().endsWith(pFile.getName()))
											{
												urls.remove(j);
											}
										}
									}
									catch (Exception e)
									{
										
									}
									try
									{
										((List)Reflective.getValue(sun, "loaders")).remove(entry.getValue());
									}
									catch (Exception e)
									{
									}
									try
									{
										List<URL> path = (List<URL>)Reflective.getValue(sun, "path");
										
										for (int j = path.size() - 1; j >= 0; j--)
										{
											if (path.get(j).toString().endsWith(pFile.getName()))
											{
												path.remove(j);
											}
										}	
									}
									catch (Exception e)
									{
									}
								}
							}
						}
					}
					catch (Exception e)
					{
						
					}
				}
			}
			
			// Some streams are registered in the closeables map; any stream or JarFile found there
			// for this file is closed and removed.
			if (closeablesField != null)
			{
				WeakHashMap<?, ?> closeables = (WeakHashMap)Reflective.getValue(pLoader, closeablesField);
				
				if (closeables != null)
				{
					// The map's monitor is held for the whole scan, and the keys come from a
					// snapshot copy so that removals do not disturb the loop.
					synchronized (closeables)
					{
						Object[] keys = new WeakHashMap(closeables).keySet().toArray();
						for (Object obj : keys)
						{
							if (obj instanceof JarFile)
							{
								if (((JarFile)obj).getName().endsWith(pFile.getName()))
								{
									CommonUtil.close(obj);
									closeables.remove(obj);
								}
							}
							else if (obj instanceof InputStream)
							{
								try
								{
									if (obj instanceof BufferedInputStream)
									{
										// The wrapped FileInputStream is found through a field of
										// type FileInputStream, and its "path" value is matched
										// against the file name.
										for (Field field : BufferedInputStream.class.getFields())
										{
											if (FileInputStream.class.isAssignableFrom(field.getType()))
											{
												Object inputStream = Reflective.getValue(obj, field);
												
												String path = (String)Reflective.getValue(inputStream, "path");
												
												if (path.endsWith(pFile.getName()))
												{
													CommonUtil.close(obj);
													closeables.remove(obj);
												}
											}
										}
									}
								}
								catch (Exception e)
								{
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable th)
		{
			
		}
	}
	
	// Holds only static state and methods, so it is never instantiated.
	private LibraryUtil()
	{
		
	}

	/**
	 * Sets the enablement of release mechanism.
	 * 
	 * @param pEnabled the enablement
	 */
	public static void setEnabled(boolean pEnabled)
	{
		bEnabled = pEnabled;		
	}
	
	/**
	 * Gets the enablement of the release mechanism.
	 * 
	 * @return the enablement
	 */
	public static boolean isEnabled()
	{
		return bEnabled;
	}
}
