package com.obnodor.visionx.server.ant.addon;

import com.obnodor.visionx.server.ServerConnector;
import com.obnodor.visionx.util.LibraryUtil;

import java.io.File;
import java.util.Enumeration;

import org.apache.tools.ant.taskdefs.Copy;

/**
 * Extends the default {@link Copy} ant task to release used VisionX libraries.
 * 
 * @see Copy
 * @see ServerConnector
 * @see LibraryUtil
 */
public class CopyLibraryTask extends Copy
{
	/** 
	 * Executes the copy operation with release VisionX libraries.	
	 */
	@Override
	protected void doFileOperations()
	{
		// Every target file is released before the copy so that the overwritten libraries are no
		// longer held in use.
		if (fileCopyMap.size() > 0) 
		{
			Enumeration<String> enumFiles = fileCopyMap.keys();
			String[] sFileArray;
			File fileToTest;
			
			while (enumFiles.hasMoreElements()) 
			{
				sFileArray = fileCopyMap.get(enumFiles.nextElement());
				
				for (int i=0; i < sFileArray.length; i++) 
				{
					fileToTest = new File(sFileArray[i]);
					ServerConnector.sendReleaseVisionXLibrary(fileToTest);
					LibraryUtil.release(fileToTest);
					// Signals the build that a restart is needed; it is set once per copied file.
					getProject().setProperty("visionx.restart", "true");
				}
			}
		}
		
		// The actual copy runs only after all targets have been released.
		super.doFileOperations();
	}
	
}
