/*
 * Rewrites the Java sources of an application in place, replacing every "javax.rad." with
 * "jvx.rad." under the client, shared and server source directories. apply resets a per-instance
 * counter, walks each existing directory through the recursive rename, and logs how many files
 * changed. Files are read and written whole as UTF-8.
 */
package com.obnodor.visionx.server.object;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.server.AppManager;

/**
 * The {@link PackageRename} moves the sources of an application from the old framework package
 * names (<code>javax.rad.</code>) to the current ones (<code>jvx.rad.</code>). It rewrites the
 * java sources of the client, shared and server source directories.
 */
public class PackageRename
{
	/** the logger. */
	private static final ILogger LOGGER = LoggerFactory.getInstance(PackageRename.class);
	
	/** the old package prefix. */
	private static final String OLD_PACKAGE = "javax.rad.";
	
	/** the new package prefix. */
	private static final String NEW_PACKAGE = "jvx.rad.";
	
	/** the number of changed files of the last run. */
	private int changedFiles;
	
	/**
	 * Creates a new {@link PackageRename}.
	 */
	public PackageRename()
	{
	}
	
	/**
	 * Renames the packages in the sources of an application.
	 * 
	 * @param pManager the application manager
	 * @throws IOException if a source can not be read or written
	 */
	public void apply(AppManager pManager) throws IOException
	{
		// The count lives in a field because the recursive rename adds to it; resetting it here
		// limits the logged number to this run.
		changedFiles = 0;
		
		List<File> liDirs = new ArrayList<File>();
		liDirs.add(pManager.getClientSourceDir());
		liDirs.add(pManager.getSharedSourceDir());
		liDirs.add(pManager.getServerSourceDir());
		
		for (File dir : liDirs)
		{
			// A null or missing directory is skipped, so an application without, say, a shared
			// source tree is handled without error.
			if (dir != null && dir.isDirectory())
			{
				rename(dir);
			}
		}
		
		LOGGER.debug("Renamed packages in ", Integer.valueOf(changedFiles), " files of ", pManager.getApplicationName());
	}
	
	/**
	 * Renames the packages in all java sources of a directory and its sub directories.
	 * 
	 * @param pDir the directory
	 * @throws IOException if a source can not be read or written
	 */
	private void rename(File pDir) throws IOException
	{
		File[] files = pDir.listFiles();
		
		// listFiles returns null on an I/O error or for a non-directory, so such an entry is
		// skipped rather than failing the walk.
		if (files == null)
		{
			return;
		}
		
		for (File file : files)
		{
			if (file.isDirectory())
			{
				rename(file);
			}
			else if (file.getName().endsWith(".java"))
			{
				String sContent = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				
				// Only files that contain the old prefix are rewritten and counted, so unaffected
				// sources are never written.
				if (sContent.contains(OLD_PACKAGE))
				{
					// String.replace changes every occurrence, including comments and string
					// literals: "javax.rad.model.IDataBook" becomes "jvx.rad.model.IDataBook".
					Files.write(file.toPath(), sContent.replace(OLD_PACKAGE, NEW_PACKAGE).getBytes(StandardCharsets.UTF_8));
					
					changedFiles++;
				}
			}
		}
	}
	
}	// PackageRename
