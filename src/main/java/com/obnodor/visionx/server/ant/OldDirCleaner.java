/*
 * Periodically deletes stale subdirectories of AntRunner.tempDirectory, skipping hidden ones and
 * buildnumber, while running as AntRunner.cleanUpThread.
 */
package com.obnodor.visionx.server.ant;

import com.obnodor.util.FileSearch;
import com.obnodor.util.ThreadHandler;
import com.obnodor.util.type.FileUtil;

import java.io.File;
import java.util.List;

/**
 * Deletes old directories in the temp folder.
 */
class OldDirCleaner implements Runnable
{

	@Override
	public void run()
	{
		try
		{
			FileSearch search = new FileSearch();
			List<String> lstFoundDirs;
			File fDir;
			
			// The loop ends once AntRunner.cleanUpThread refers to another thread or is stopped.
			while (Thread.currentThread() == AntRunner.cleanUpThread && !ThreadHandler.isStopped(AntRunner.cleanUpThread))
			{
				search.search(AntRunner.tempDirectory, false, new String[]{"!*/.*", "!*/buildnumber/*"});

				lstFoundDirs = search.getFoundDirectories();
				
				for (String strDir : lstFoundDirs)
				{
					fDir = new File(strDir);
					// 30 * 60 * 1000 = 1,800,000 ms, so directories untouched for over 30 minutes
					// are deleted.
					if (fDir.lastModified() + 30 * 60 * 1000 < System.currentTimeMillis())
					{
						FileUtil.delete(fDir);
					}
				}
				
				// An interrupt during this ten-minute sleep ends run through the catch.
				Thread.sleep(10 * 60 * 1000);
			}
		}
		catch (InterruptedException e)
		{
			//stopped
		}
	}
	
}
