/*
 * Static helpers for launchers: operating system checks based on the os.name property, a
 * per-application node of the user Preferences for persistent settings, loading of an XML
 * configuration from the class path, and expansion of ${name} placeholders. Placeholder expansion
 * keeps a per-thread set of the names being resolved. A lookup that leads back into
 * replaceParameter for the same name therefore leaves that placeholder as it is instead of
 * recursing without end.
 */
package com.obnodor.rad.ui;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

import jvx.rad.application.ILauncher;

/**
 * The {@link LauncherUtil} offers helpers for launchers: the operating system, a per-application
 * registry of user settings, application configurations from the class path and parameter
 * placeholders.
 */
public final class LauncherUtil
{
	/** the root node of the registry. */
	private static final String REGISTRY_ROOT = "com/obnodor/launcher";
	
	/** the parameters that are replaced at the moment (to stop cyclic placeholders). */
	private static final ThreadLocal<Set<String>> REPLACING = ThreadLocal.withInitial(HashSet::new);
	
	/**
	 * Invisible constructor, because the {@link LauncherUtil} is a utility class.
	 */
	private LauncherUtil()
	{
	}
	
	/**
	 * Gets the lower case name of the operating system.
	 * 
	 * @return the name
	 */
	private static String getOsName()
	{
		// A missing property gives "", so every OS check returns false; the English locale keeps
		// lower-casing independent of the default locale, e.g. of the Turkish dotless i.
		return System.getProperty("os.name", "").toLowerCase(Locale.ENGLISH);
	}
	
	/**
	 * Gets whether the program runs on macOS.
	 * 
	 * @return <code>true</code> on macOS
	 */
	public static boolean isMacOS()
	{
		String sName = getOsName();
		
		// "Mac OS X" starts with "mac", and "darwin" covers names that report the kernel instead.
		return sName.startsWith("mac") || sName.contains("darwin");
	}
	
	/**
	 * Gets whether the program runs on Windows.
	 * 
	 * @return <code>true</code> on Windows
	 */
	public static boolean isWindows()
	{
		return getOsName().startsWith("windows");
	}
	
	/**
	 * Gets whether the program runs on Linux.
	 * 
	 * @return <code>true</code> on Linux
	 */
	public static boolean isLinux()
	{
		return getOsName().contains("linux");
	}
	
	/**
	 * Gets the registry node of an application.
	 * 
	 * @param pApplicationName the application name
	 * @return the node
	 */
	private static Preferences getRegistryNode(String pApplicationName)
	{
		// Preferences treats '/' as a path separator, so "app/test" becomes the single node
		// "app_test"; a null or empty name shares the "default" node.
		String sName = pApplicationName == null ? "default" : pApplicationName.replace('/', '_');
		
		if (sName.length() == 0)
		{
			sName = "default";
		}
		
		return Preferences.userRoot().node(REGISTRY_ROOT).node(sName);
	}
	
	/**
	 * Stores a value in the user registry of an application.
	 * 
	 * @param pApplicationName the application name
	 * @param pKey the key
	 * @param pValue the value, <code>null</code> removes the key
	 */
	public static void setRegistryKey(String pApplicationName, String pKey, String pValue)
	{
		Preferences node = getRegistryNode(pApplicationName);
		
		if (pValue == null)
		{
			node.remove(pKey);
		}
		else
		{
			node.put(pKey, pValue);
		}
		
		try
		{
			// Flushing writes the change to the backing store at once; a failure surfaces as an
			// unchecked IllegalStateException that keeps the cause.
			node.flush();
		}
		catch (BackingStoreException bse)
		{
			throw new IllegalStateException("Registry key " + pKey + " could not be stored!", bse);
		}
	}
	
	/**
	 * Gets a value from the user registry of an application.
	 * 
	 * @param pApplicationName the application name
	 * @param pKey the key
	 * @return the value or <code>null</code> if the key is not set
	 */
	public static String getRegistryKey(String pApplicationName, String pKey)
	{
		return getRegistryNode(pApplicationName).get(pKey, null);
	}
	
	/**
	 * Reads an application configuration (xml) from the class path.
	 * 
	 * @param pResource the resource path, e.g. <code>/com/app/application.xml</code>
	 * @return the configuration or <code>null</code> if the resource does not exist
	 * @throws IOException if the resource can not be read
	 */
	public static XmlNode getConfig(String pResource) throws IOException
	{
		if (pResource == null)
		{
			return null;
		}
		
		// The leading slash makes Class.getResourceAsStream resolve from the class path root
		// rather than from this class's package.
		String sResource = pResource.startsWith("/") ? pResource : "/" + pResource;
		
		InputStream in = LauncherUtil.class.getResourceAsStream(sResource);
		
		if (in == null)
		{
			ClassLoader loader = Thread.currentThread().getContextClassLoader();
			
			if (loader != null)
			{
				in = loader.getResourceAsStream(sResource.substring(1));
			}
		}
		
		if (in == null)
		{
			return null;
		}
		
		try
		{
			return new XmlWorker().read(in);
		}
		finally
		{
			// The stream is closed after parsing, also when parsing fails.
			in.close();
		}
	}
	
	/**
	 * Replaces the placeholders <code>${name}</code> in a value with the launcher parameter of that
	 * name, or else the system property or environment variable. Unknown placeholders stay.
	 * 
	 * @param pValue the value
	 * @param pLauncher the launcher for the parameters, may be <code>null</code>
	 * @return the value with replaced placeholders
	 */
	public static String replaceParameter(String pValue, ILauncher pLauncher)
	{
		// A value without "${" is returned as the same instance.
		if (pValue == null || pValue.indexOf("${") < 0)
		{
			return pValue;
		}
		
		StringBuilder sb = new StringBuilder();
		
		Set<String> replacing = REPLACING.get();
		
		int iPos = 0;
		
		while (iPos < pValue.length())
		{
			int iStart = pValue.indexOf("${", iPos);
			int iEnd = iStart < 0 ? -1 : pValue.indexOf('}', iStart + 2);
			
			// An opening "${" without a closing brace ends the scan, and the rest is copied as it
			// is.
			if (iStart < 0 || iEnd < 0)
			{
				sb.append(pValue.substring(iPos));
				
				break;
			}
			
			sb.append(pValue, iPos, iStart);
			
			String sName = pValue.substring(iStart + 2, iEnd);
			String sReplacement = null;
			
			// A name already being resolved on this thread stays unresolved; it is removed again
			// in finally, so a later placeholder with the same name is resolved normally.
			if (!replacing.contains(sName))
			{
				replacing.add(sName);
				
				try
				{
					if (pLauncher != null)
					{
						// Lookup order: the launcher parameter, then the system property, then the
						// environment variable; the first non-null value wins.
						sReplacement = pLauncher.getParameter(sName);
					}
					
					if (sReplacement == null)
					{
						sReplacement = System.getProperty(sName);
					}
					
					if (sReplacement == null)
					{
						sReplacement = System.getenv(sName);
					}
				}
				finally
				{
					replacing.remove(sName);
				}
			}
			
			// An unresolved placeholder is copied with its braces, and replacements are not
			// expanded again; e.g. "${home}/x" with the system property home set to "/u" gives
			// "/u/x", while "${nope}" stays "${nope}".
			sb.append(sReplacement == null ? pValue.substring(iStart, iEnd + 1) : sReplacement);
			
			iPos = iEnd + 1;
		}
		
		return sb.toString();
	}
	
}	// LauncherUtil
