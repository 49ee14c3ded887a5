/*
 * Writes uploaded help files into an application's help structure on disk. It picks a help root
 * from the application zone directory, resolves a group directory and then a target file below it.
 * It rejects any group or file name whose canonical path leaves the expected directory. HTML pages
 * go into the group directory itself, and all other files into an ".images" subdirectory. Missing
 * directories are created, and the content is written in one call.
 */
package com.obnodor.apps.server.object;

import com.obnodor.rad.server.config.Configuration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The <code>HelpStore</code> stores help files.
 * 
 */
public class HelpStore
{
	
	/**
	 * Stores the help textfile.
	 * 
	 * @param pAppName the application name
	 * @param pGroup the screen group name
	 * @param pFileName the file name
	 * @param pContent the binary content
	 * @throws Exception if anything went wrong
	 */
	public void store(String pAppName, String pGroup, String pFileName, byte[] pContent) throws Exception
	{
		File fiAppDir = Configuration.getApplicationZone(pAppName).getDirectory();

		File fiWebContent = new File(fiAppDir, "/WebContent");
		File fiWebContentHelp = new File(fiWebContent, "/help");
		
		File fiHelp = new File(fiAppDir, "/help");
		
		File fiHelpLocation;
		File fiStructure;
		
		// A top-level help directory is used only if WebContent/help does not exist. In every
		// other case, including when neither exists, WebContent/help is used and created below.
		if (fiHelp.exists() && fiWebContentHelp.exists() == false)
		{
			fiHelpLocation = new File(fiHelp, "/structure/" + pGroup);
			fiStructure = new File(fiHelp, "/structure");
		}
		else
		{
			fiHelpLocation = new File(fiWebContentHelp, "/structure/" + pGroup);
			fiStructure = new File(fiWebContentHelp, "/structure");
		}
		
		// A group such as "../other" resolves outside structure and is rejected. An empty group
		// resolves to structure itself and is accepted, because isInside allows equality.
		if (!isInside(fiStructure, fiHelpLocation))
		{
			throw new IOException("Invalid group: " + pGroup);
		}
		
		if (fiHelpLocation.exists() == false)
		{
			fiHelpLocation.mkdirs();
		}
		
		File fiOut;
		
		// For example, "index.html" is stored in the group directory, while "logo.png" goes to the
		// ".images" subdirectory of that group.
		if (pFileName.endsWith(".html"))		
		{
			fiOut = fiHelpLocation;
		}
		else
		{
			// store resource
			
			File fiImages = new File(fiHelpLocation, ".images/");
			
			if (fiImages.exists() == false)
			{
				fiImages.mkdirs();
			}
			
			fiOut = fiImages;
		}
		
		File fiTarget = new File(fiOut, pFileName);
		
		// The target must lie strictly below the output directory. A name such as "." resolves to
		// the directory itself and is rejected by the second condition.
		if (!isInside(fiOut, fiTarget) || fiTarget.getCanonicalPath().equals(fiOut.getCanonicalPath()))
		{
			throw new IOException("Invalid file name: " + pFileName);
		}
		
		FileOutputStream fos = null;
		
		try
		{
			fos = new FileOutputStream(fiTarget);
			
			// FileOutputStream replaces an existing file of the same name. A write failure
			// propagates, while an error on close is ignored.
			fos.write(pContent);
		}
		finally
		{
			if (fos != null)
			{
				try
				{
					fos.close();
				}
				catch (Exception e)
				{
					// ignore
				}
			}
		}
	}
	
	/**
	 * Checks whether the given file is the base directory or located below it.
	 * 
	 * @param pBase the base directory
	 * @param pFile the file to check
	 * @return true if the file is the base directory or inside it
	 * @throws IOException if a canonical path can't be determined
	 */
	private static boolean isInside(File pBase, File pFile) throws IOException
	{
		String sBase = pBase.getCanonicalPath();
		String sFile = pFile.getCanonicalPath();
		
		// The separator is appended before the prefix test so that "/a/structure2" does not count
		// as inside "/a/structure".
		return sFile.equals(sBase) || sFile.startsWith(sBase.endsWith(File.separator) ? sBase : sBase + File.separator);
	}
	
}	// HelpStore
