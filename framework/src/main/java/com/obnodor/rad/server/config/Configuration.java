/*
 * Resolves the configuration directory and caches one server zone, one app settings object and one
 * zone per application name for it. Every synchronized getter first calls checkDir, which empties
 * all caches when the resolved directory differs from the one they were built for, so a changed
 * system property takes effect on the next call. An application's directory is its external one
 * from the app settings if present, otherwise the one under the applications directory. Listing
 * takes the applications directory first, then adds external directories whose names are not yet
 * listed.
 */
package com.obnodor.rad.server.config;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obnodor.util.type.ResourceUtil;

/**
 * The <code>Configuration</code> gives the zones of the configuration directory: the server's
 * <code>server/config.xml</code> and the applications' <code>apps/&lt;name&gt;/config.xml</code>.
 * The configuration directory is the system property <code>Configuration.basedir</code>, else
 * the directory <code>rad</code> beside the jar or class directory of this class (<code>WEB-INF/rad</code>
 * of a web application), else the directory <code>rad</code> of the working directory. Applications outside the applications
 * directory are listed in the {@link AppSettings} (<code>appsettings.xml</code>), unless the
 * system property <code>Configuration.appSettings</code> is <code>false</code>.
 */
public final class Configuration
{
	/**
	 * Which applications to list.
	 */
	public enum ApplicationListOption
	{
		/** all applications. */
		All,
		/** the visible applications: names not starting with a dot. */
		Visible,
		/** the hidden applications: names starting with a dot. */
		Hidden
	}
	
	/** the zones of the applications by name. */
	private static final Map<String, ApplicationZone> APPLICATION_ZONES = new HashMap<String, ApplicationZone>();
	
	/** the server zone. */
	private static ServerZone serverZone;
	
	/** the app settings. */
	private static AppSettings appSettings;
	
	/** the configuration directory that the cached zones belong to. */
	private static File cachedDir;
	
	/**
	 * No instances.
	 */
	private Configuration()
	{
	}
	
	/**
	 * Gets the configuration directory.
	 * 
	 * @return the directory
	 */
	public static File getConfigurationDir()
	{
		String sDir = System.getProperty("Configuration.basedir");
		
		// A blank or whitespace-only property counts as unset.
		if (sDir == null || sDir.trim().length() == 0)
		{
			// a web application: WEB-INF/rad beside WEB-INF/lib or WEB-INF/classes, which hold this class
			String sPath = ResourceUtil.getPathForClass(ResourceUtil.getFqClassName(Configuration.class));
			
			// The parent of the path found for this class is used only if it holds an existing
			// "rad" directory; otherwise the working-directory fallback applies.
			if (sPath != null && new File(new File(sPath).getParentFile(), "rad").isDirectory())
			{
				return new File(new File(sPath).getParentFile(), "rad").getAbsoluteFile();
			}
			
			// Returned even if it does not exist, which is the case isSearchClassPath reports.
			return new File("rad").getAbsoluteFile();
		}
		
		// Made absolute so that checkDir compares the same pathname form on every call.
		return new File(sDir).getAbsoluteFile();
	}
	
	/**
	 * Gets the applications directory.
	 * 
	 * @return the directory
	 */
	public static File getApplicationsDir()
	{
		return new File(getConfigurationDir(), "apps");
	}
	
	/**
	 * Forgets cached zones when the configuration directory changed.
	 */
	private static void checkDir()
	{
		File fiDir = getConfigurationDir();
		
		// cachedDir starts as null, so the first call always resets the caches and records the
		// directory. File.equals compares pathnames, so two spellings of one directory count as a
		// change. It is called only from synchronized getters, so the caches change under the
		// class lock.
		if (!fiDir.equals(cachedDir))
		{
			APPLICATION_ZONES.clear();
			serverZone = null;
			appSettings = null;
			cachedDir = fiDir;
		}
	}
	
	/**
	 * Gets the server zone.
	 * 
	 * @return the server zone
	 */
	public static synchronized ServerZone getServerZone()
	{
		checkDir();
		
		if (serverZone == null)
		{
			serverZone = new ServerZone(new File(getConfigurationDir(), "server"));
		}
		
		return serverZone;
	}
	
	/**
	 * Gets the app settings.
	 * 
	 * @return the app settings
	 */
	public static synchronized AppSettings getAppSettings()
	{
		checkDir();
		
		if (appSettings == null)
		{
			appSettings = new AppSettings(new File(getConfigurationDir(), "appsettings.xml"));
		}
		
		return appSettings;
	}
	
	/**
	 * Gets whether the app settings are used.
	 * 
	 * @return <code>true</code> unless the system property <code>Configuration.appSettings</code> is <code>false</code>
	 */
	private static boolean isAppSettingsEnabled()
	{
		return !"false".equalsIgnoreCase(System.getProperty("Configuration.appSettings"));
	}
	
	/**
	 * Gets the zone of an application. An application that does not exist gets a zone that is not valid.
	 * 
	 * @param pApplicationName the application name
	 * @return the zone
	 */
	public static synchronized ApplicationZone getApplicationZone(String pApplicationName)
	{
		checkDir();
		
		// A zone is cached even when it is not valid. Its directory is fixed here, so a later
		// change to the app settings is seen only after cleanup or a change of directory.
		ApplicationZone zone = APPLICATION_ZONES.get(pApplicationName);
		
		if (zone == null)
		{
			zone = new ApplicationZone(pApplicationName, getApplicationDirectory(pApplicationName));
			
			APPLICATION_ZONES.put(pApplicationName, zone);
		}
		
		return zone;
	}
	
	/**
	 * Gets the directory of an application: an external one from the app settings, or the one in
	 * the applications directory.
	 * 
	 * @param pApplicationName the application name
	 * @return the directory
	 */
	private static File getApplicationDirectory(String pApplicationName)
	{
		// An external directory wins over one in the applications directory that has the same
		// name.
		File fiExternal = getExternalDirectory(pApplicationName);
		
		if (fiExternal != null)
		{
			return fiExternal;
		}
		
		return new File(getApplicationsDir(), pApplicationName);
	}
	
	/**
	 * Gets the external directory of an application.
	 * 
	 * @param pApplicationName the application name
	 * @return the directory, or <code>null</code> if it is no external application
	 */
	private static File getExternalDirectory(String pApplicationName)
	{
		// The app settings are loaded only when enabled; a null name never reaches them.
		if (pApplicationName != null && isAppSettingsEnabled())
		{
			for (File fiDir : getAppSettings().getApplicationDirectories())
			{
				// Matched on the directory's last name component. The first entry in app settings
				// order wins, and entries without a config.xml are skipped.
				if (fiDir.getName().equals(pApplicationName) && new File(fiDir, ServerZone.CONFIG_FILE).isFile())
				{
					return fiDir;
				}
			}
		}
		
		return null;
	}
	
	/**
	 * Gets whether an application is an external application, listed in the app settings.
	 * 
	 * @param pApplicationName the application name
	 * @return <code>true</code> if external
	 */
	public static synchronized boolean isExternalApplication(String pApplicationName)
	{
		// True only when the app settings hold a directory of that name with a config.xml, and the
		// applications directory has no config.xml for that name.
		return getExternalDirectory(pApplicationName) != null
			   && !new File(getApplicationsDir(), pApplicationName + "/" + ServerZone.CONFIG_FILE).isFile();
	}
	
	/**
	 * Gets whether an application exists: it has a config.xml.
	 * 
	 * @param pApplicationName the application name
	 * @return <code>true</code> if it exists
	 */
	public static boolean isApplication(String pApplicationName)
	{
		// Null and empty names are rejected before any zone is created or cached.
		if (pApplicationName == null || pApplicationName.length() == 0)
		{
			return false;
		}
		
		// Validity is checked against the file on every call, so a config.xml created later makes
		// this true.
		return getApplicationZone(pApplicationName).isValid();
	}
	
	/**
	 * Gets whether configurations may also be searched in the class path, when there is no
	 * configuration directory.
	 * 
	 * @return <code>true</code> if the configuration directory does not exist
	 */
	public static boolean isSearchClassPath()
	{
		return !getConfigurationDir().isDirectory();
	}
	
	/**
	 * Lists the application directories.
	 * 
	 * @param pOption which applications
	 * @return the directories
	 */
	public static synchronized List<File> listApplicationDirectories(ApplicationListOption pOption)
	{
		List<File> liDirs = new ArrayList<File>();
		List<String> liNames = new ArrayList<String>();
		
		// listFiles gives null when the directory is missing or unreadable; the order of the
		// entries is not fixed.
		File[] fiChildren = getApplicationsDir().listFiles();
		
		if (fiChildren != null)
		{
			for (File fiChild : fiChildren)
			{
				if (fiChild.isDirectory() && new File(fiChild, ServerZone.CONFIG_FILE).isFile() && matches(fiChild.getName(), pOption))
				{
					liDirs.add(fiChild);
					liNames.add(fiChild.getName());
				}
			}
		}
		
		if (isAppSettingsEnabled())
		{
			for (File fiDir : getAppSettings().getApplicationDirectories())
			{
				// Names already found in the applications directory take precedence. Among
				// duplicate external names, the first listed wins.
				if (!liNames.contains(fiDir.getName()) && new File(fiDir, ServerZone.CONFIG_FILE).isFile() 
					&& matches(fiDir.getName(), pOption))
				{
					liDirs.add(fiDir);
					liNames.add(fiDir.getName());
				}
			}
		}
		
		return liDirs;
	}
	
	/**
	 * Lists the application names.
	 * 
	 * @param pOption which applications
	 * @return the names
	 */
	public static List<String> listApplicationNames(ApplicationListOption pOption)
	{
		List<String> liNames = new ArrayList<String>();
		
		for (File fiDir : listApplicationDirectories(pOption))
		{
			liNames.add(fiDir.getName());
		}
		
		return liNames;
	}
	
	/**
	 * Gets whether an application name fits a list option.
	 * 
	 * @param pName the name
	 * @param pOption the option
	 * @return <code>true</code> if it fits
	 */
	private static boolean matches(String pName, ApplicationListOption pOption)
	{
		// A leading dot marks a hidden application; a null option is treated like All.
		boolean bHidden = pName.startsWith(".");
		
		if (pOption == ApplicationListOption.Visible)
		{
			return !bHidden;
		}
		else if (pOption == ApplicationListOption.Hidden)
		{
			return bHidden;
		}
		
		return true;
	}
	
	/**
	 * Forgets all cached zones and settings, so they are read again.
	 */
	public static synchronized void cleanup()
	{
		// cachedDir is kept, so the next getter rebuilds the caches for the same directory.
		APPLICATION_ZONES.clear();
		serverZone = null;
		appSettings = null;
	}
	
}	// Configuration
