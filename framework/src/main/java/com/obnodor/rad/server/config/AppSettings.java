/*
 * Reads a settings file that lists application directories outside the applications directory and
 * caches the result until reload is called. Each dir node gives a location plus optional include
 * and exclude names, and an exclude wins over an include with the same name. Without includes,
 * only child directories that contain the server zone config file are taken. Callers get a copy of
 * the cached list.
 */
package com.obnodor.rad.server.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.obnodor.util.xml.XmlNode;
import com.obnodor.util.xml.XmlWorker;

/**
 * The <code>AppSettings</code> is the file with the application directories outside the
 * applications directory:
 * <code>&lt;apps&gt;&lt;dir&gt;&lt;location&gt;..&lt;/location&gt;&lt;include&gt;&lt;name&gt;..&lt;/name&gt;&lt;/include&gt;&lt;exclude&gt;..&lt;/exclude&gt;&lt;/dir&gt;&lt;/apps&gt;</code>.
 * A directory without includes adds all its applications but the excluded ones.
 */
public class AppSettings
{
	/** the file. */
	private final File file;
	
	/** the external application directories. */
	private List<File> directories;
	
	/**
	 * Creates a new <code>AppSettings</code>.
	 * 
	 * @param pFile the settings file
	 */
	public AppSettings(File pFile)
	{
		file = pFile;
	}
	
	/**
	 * Gets the settings file.
	 * 
	 * @return the file
	 */
	public File getFile()
	{
		return file;
	}
	
	/**
	 * Reads the settings file again.
	 */
	public synchronized void reload()
	{
		// Only the cache is cleared; the file is read again on the next getApplicationDirectories
		// call.
		directories = null;
	}
	
	/**
	 * Gets the external application directories.
	 * 
	 * @return the directories
	 */
	public synchronized List<File> getApplicationDirectories()
	{
		if (directories == null)
		{
			// The list is assigned before the file is read, so a missing or unreadable file caches
			// an empty list until the next reload.
			directories = new ArrayList<File>();
			
			if (file.isFile())
			{
				try
				{
					XmlNode apps = XmlWorker.readNode(file).getNode("/apps");
					
					List<XmlNode> liDirs = apps == null ? null : apps.getNodes("/dir");
					
					if (liDirs != null)
					{
						for (XmlNode dir : liDirs)
						{
							addDirectories(dir);
						}
					}
				}
				catch (IOException ioe)
				{
					//no external applications
				}
			}
		}
		
		// A copy, so callers cannot change the cached list.
		return new ArrayList<File>(directories);
	}
	
	/**
	 * Adds the application directories of one location.
	 * 
	 * @param pDir the dir node
	 */
	private void addDirectories(XmlNode pDir)
	{
		String sLocation = pDir.getNodeValue("/location");
		
		if (sLocation == null)
		{
			// A dir node without a location is skipped.
			return;
		}
		
		File fiLocation = new File(sLocation);
		
		List<String> liIncludes = names(pDir.getNodes("/include"));
		List<String> liExcludes = names(pDir.getNodes("/exclude"));
		
		if (liIncludes.isEmpty())
		{
			File[] fiChildren = fiLocation.listFiles();
			
			if (fiChildren != null)
			{
				for (File fiChild : fiChildren)
				{
					if (fiChild.isDirectory() && !liExcludes.contains(fiChild.getName()) 
						&& new File(fiChild, ServerZone.CONFIG_FILE).isFile())
					{
						// For example, when children app1 and app2 both contain the config file
						// and app2 is excluded, only app1 is added.
						directories.add(fiChild);
					}
				}
			}
		}
		else
		{
			for (String sName : liIncludes)
			{
				if (!liExcludes.contains(sName))
				{
					// Included names are added without checking that the directory or its config
					// file exists.
					directories.add(new File(fiLocation, sName));
				}
			}
		}
	}
	
	/**
	 * Gets the names of include or exclude nodes.
	 * 
	 * @param pNodes the nodes
	 * @return the names
	 */
	private static List<String> names(List<XmlNode> pNodes)
	{
		List<String> liNames = new ArrayList<String>();
		
		if (pNodes != null)
		{
			for (XmlNode node : pNodes)
			{
				// Both forms of a name are read: a nested name node, or the text of the node
				// itself; the value is trimmed.
				String sName = node.getNodeValue("/name");
				
				if (sName == null)
				{
					sName = node.getValue();
				}
				
				if (sName != null)
				{
					liNames.add(sName.trim());
				}
			}
		}
		
		return liNames;
	}
	
}	// AppSettings
