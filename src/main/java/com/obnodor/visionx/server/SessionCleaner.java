package com.obnodor.visionx.server;

import com.obnodor.util.FileSearch;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.FileUtil;

import java.io.File;
import java.util.List;

/**
 * The <code>SessionCleaner</code> deletes old session-specific work directories.
 */
class SessionCleaner implements Runnable
{
	/** The manager that starts the run method of this class. */
	final AppManager manager;
	
	/**
	 * Creates a new <code>SessionCleaner</code> instance.
	 * 
	 * @param pManager the app manager
	 */
	SessionCleaner(AppManager pManager)
	{
		manager = pManager;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void run()
	{
		FileSearch search = new FileSearch();
		// Only directories directly under "sessions" are examined, not nested ones.
		search.search(new File(manager.workDir, "/sessions/"), false, new String[] {});
		
		List<String> lstDirs = search.getFoundDirectories();
		
		for (String path : lstDirs)
		{
			File currentSessionDirectory = new File(path);
			
			// directories not modified for 15 minutes
			if (currentSessionDirectory.lastModified() + 15 * 60 * 1000 < System.currentTimeMillis())
			{
				boolean isKeepAlive;
				
				// The directory named like the manager's own session is kept even when old;
				// without a session id every old directory is deleted.
				if (manager.key.sessionId != null)
				{
					isKeepAlive = !CommonUtil.equals(manager.key.sessionId, currentSessionDirectory.getName());
				}
				else
				{
					isKeepAlive = true;
				}
				
				if (isKeepAlive)
				{
					if (!FileUtil.delete(currentSessionDirectory))
					{
						// A directory that cannot be deleted now is scheduled for deletion when
						// the JVM exits.
						currentSessionDirectory.deleteOnExit();
					}
				}
			}
		}
	}
}
