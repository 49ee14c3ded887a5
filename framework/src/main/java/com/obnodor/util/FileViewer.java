/*
 * Hands a location to the platform desktop. A string is classified as a URL when it has a scheme
 * of at least two characters; otherwise it is treated as a file path. file URLs and plain paths go
 * through the File overload, which checks that the file exists, while other URLs are mailed or
 * browsed.
 */
package com.obnodor.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;

/**
 * Opens files and web addresses with the application that the desktop associates with them.
 */
public final class FileViewer
{
	/**
	 * Invisible constructor, because it's a utility class.
	 */
	private FileViewer()
	{
	}
	
	/**
	 * Opens a web address (http, https, mailto, file URL) in the browser, or a file path with its application.
	 * 
	 * @param pLocation the address or the file path
	 * @throws IOException if there is no desktop support or opening fails
	 */
	public static void open(String pLocation) throws IOException
	{
		if (pLocation == null)
		{
			throw new IOException("Nothing to open");
		}
		
		int iColon = pLocation.indexOf(':');
		
		// a scheme has more than one character, otherwise it's a windows drive letter
		if (iColon > 1 && pLocation.substring(0, iColon).matches("[a-zA-Z][a-zA-Z0-9+.-]*"))
		{
			// A file URL is turned into a File, so it gets the same existence check as a plain
			// path.
			if (pLocation.startsWith("file:"))
			{
				open(new File(URI.create(pLocation)));
			}
			else
			{
				Desktop desktop = getDesktop();
				
				// mailto uses the mail action only where it is supported, and otherwise falls back
				// to browse.
				if (pLocation.startsWith("mailto:") && desktop.isSupported(Desktop.Action.MAIL))
				{
					desktop.mail(URI.create(pLocation));
				}
				else
				{
					desktop.browse(URI.create(pLocation));
				}
			}
		}
		else
		{
			// For example, "C:\doc.txt" has its colon at index 1, so it is opened as a path.
			open(new File(pLocation));
		}
	}
	
	/**
	 * Opens a file with its application, or a directory in the file manager.
	 * 
	 * @param pFile the file
	 * @throws IOException if there is no desktop support or opening fails
	 */
	public static void open(File pFile) throws IOException
	{
		if (!pFile.exists())
		{
			// Checking first gives a clear message with the absolute path instead of a desktop
			// error.
			throw new IOException("File not found: " + pFile.getAbsolutePath());
		}
		
		getDesktop().open(pFile);
	}
	
	/**
	 * Gets the desktop.
	 * 
	 * @return the desktop
	 * @throws IOException if there is no desktop support
	 */
	private static Desktop getDesktop() throws IOException
	{
		if (!Desktop.isDesktopSupported())
		{
			throw new IOException("Opening files is not supported on this system");
		}
		
		return Desktop.getDesktop();
	}
	
}	// FileViewer
