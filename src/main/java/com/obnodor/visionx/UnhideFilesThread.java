/*
 * Runs only on Windows and outside IDE mode, and walks the visible application directories. Where
 * a directory's .classpath file is hidden, it clears the DOS hidden attribute on every file and
 * directory the search finds below it. One FileSearch is created lazily and cleared between
 * directories. An IOException skips the rest of that directory and is logged at debug level; any
 * other failure ends the thread and is logged as an error.
 */
package com.obnodor.visionx;

import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.rad.ui.LauncherUtil;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.visionx.server.AppManager;
import com.obnodor.visionx.util.SharedUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

//Unhide dot files of visible application directories with a hidden .classpath on Windows
class UnhideFilesThread extends Thread
{
	final Application application;

	UnhideFilesThread(Application application)
	{
		this.application = application;
	}

	@Override
	public void run()
	{
		try
		{
			if (SharedUtil.isIDEMode())
			{
				return;
			}

			if (!LauncherUtil.isWindows())
			{
				return;
			}

			List<File> listApplicationDirs = AppManager.listApplicationDirs(ApplicationListOption.Visible);
			if (listApplicationDirs != null)
			{
				FileSearch search = null;
				for (File dir : listApplicationDirs)
				{
					File classpathFile = new File(dir, ".classpath");
					try
					{
						if (classpathFile.exists() && classpathFile.isHidden())
						{
							if (search == null)
							{
								search = new FileSearch();
							}
							else
							{
								search.clear();
							}

							search.search(dir, true, new String[]
							{ "*/.*" });// $NON-NLS-1$
							ArrayUtil<String> hiddenFiles = new ArrayUtil<>(search.getFoundFiles());
							hiddenFiles.addAll(search.getFoundDirectories());

							if (hiddenFiles != null)
							{
								for (String file : hiddenFiles)
								{
									// Files.setAttribute with dos:hidden goes through the DOS file
									// attribute view that Windows file systems provide.
									Files.setAttribute(Paths.get(new File(file).toURI()), "dos:hidden", Boolean.FALSE);
								}
							}
						}
					}
					catch (IOException e)
					{
						LoggerFactory.getInstance(Application.class).debug(e);
					}
				}
			}
		}
		catch (Throwable th)
		{
			LoggerFactory.getInstance(Application.class).error(th);
		}
	}
}
