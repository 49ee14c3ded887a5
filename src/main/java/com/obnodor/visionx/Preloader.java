package com.obnodor.visionx;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.type.CommonUtil;
import com.obnodor.util.type.DateUtil;
import com.obnodor.util.Execute;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.ResourceUtil;
import com.obnodor.util.type.StringUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

import javax.swing.SwingUtilities;

/**
 * The <code>Preloader</code> is the interface between JVM and the 
 * {@link DesktopLauncher} in oder to enable dynamical updates.  It searches and prepares the 
 * libraries and after that it creates a new {@link URLClassLoader} for the 
 * start of the {@link DesktopLauncher}.
 * 
 * @see DesktopLauncher
 */
public final class Preloader
{
	/** the DesktopLauncher instance */
	private Object oDesktopLauncher;
	
    /** the library dir */
    private File fiLibDir;
    
    /** the arguments of the start call */
    private String[] sArguments;
    
    /** the value of the initial class path. */
    private String sInitClassPath;

    /** the ClassLoader for DesktopLauncher start. */
    private URLClassLoader uclApp;
	
    /** flag for OSX. */
    private static boolean bMac;
    
    /** flag for Windows. */
    private static boolean bWin;
    
    /** flag for special OSX Mac app mode. */
    private boolean bMacAppMode = false;

	/**
	 * Constructs a new <code>Preloader</code> instance.
	 * 
	 * @param args command line arguments
	 */
	public static void main(String[] args)
	{
    	// Lowercased once so the Windows and Mac checks below do not depend on the case of
    	// os.name.
    	String osName = System.getProperty("os.name").toLowerCase();
    	
    	bWin = osName.indexOf("windows") >= 0;
		bMac = osName.indexOf("mac") >= 0;

		if (bWin)
		{
	    	try
	    	{
    			final String appId = "VisionX";
    			
	    		// Loaded by name so the JNA-based class is only resolved on Windows; any failure
	    		// here is caught below and the launch still continues.
	    		Class<?> winLinkHandler = Class.forName("com.obnodor.visionx.WinLinkHandler");

	    		Method method = winLinkHandler.getMethod("setCurrentProcessExplicitAppUserModelID", String.class);
	    		method.invoke(null, appId);
	    		
	    		// The working directory is taken as the installation root; the marker, makelnk.exe
	    		// and visionx.exe are all resolved against it.
	    		String  rootDirectory = new File("").getAbsolutePath();
	    		File    linkCreator   = new File(rootDirectory, "conf/.lnkdone");
	    		
	    		File lnkFile = new File(System.getProperty("user.home"), "/AppData/Roaming/Microsoft/Internet Explorer/Quick Launch/User Pinned/TaskBar/VisionX.lnk");

	    		if (lnkFile.exists())
	    		{
	    			// The links are rebuilt when no marker exists yet, or when the pinned link is
	    			// more than 10000 ms (10 s) newer than the marker. That means something else
	    			// rewrote the link after the last rebuild.
	    			if (!linkCreator.exists() || linkCreator.lastModified() + 10000 < lnkFile.lastModified())
	    			{
	    				// remove old link if exists
	    				lnkFile.delete();
	    				
		    			File linkCreateTool = new File(rootDirectory, "makelnk.exe");
		    			
		    			if (linkCreateTool.exists())
		    			{
			    			File applicationBin = new File(rootDirectory, "visionx.exe");
			    			
			    			if (applicationBin.exists())
			    			{
				    			Execute lnkTool = new Execute();
				    			lnkTool.setProgram(linkCreateTool.getAbsolutePath());
				    			lnkTool.setWorkingDirectory(new File(rootDirectory));
				    			lnkTool.addParameter(appId);
				    			lnkTool.addParameter(applicationBin.getAbsolutePath());
				    			lnkTool.addParameter(lnkFile.getAbsolutePath());
				    			lnkTool.setOutputForwarder(System.out);
				    			lnkTool.setErrorForwarder(System.out);
				    			
				    			// Blocking execution, so the tool is finished before the Start
				    			// Menu link is checked and the marker is stamped.
				    			lnkTool.execute(true);
					    		
				    			// The Start Menu link is only rebuilt if it already exists; it is
				    			// never created fresh.
				    			lnkFile = new File(System.getProperty("user.home"), "/AppData/Roaming/Microsoft/Windows/Start Menu/Programs/VisionX.lnk");
				    			
				    			if (lnkFile.exists())
				    			{
				    				// remove old link if exists
				    				lnkFile.delete();
				    				// The same program, working directory and forwarders are
				    				// reused; only the target link path changes.
				    				lnkTool.clearParameters();
				    				lnkTool.addParameter(appId);
				    				lnkTool.addParameter(applicationBin.getAbsolutePath());
				    				lnkTool.addParameter(lnkFile.getAbsolutePath());
				    				
				    				lnkTool.execute(true);
				    			}

				    			if (!linkCreator.exists())
				    			{
				    				linkCreator.createNewFile();
				    			}
				    			else
				    			{
				    				// Stamping the marker records when the links were rebuilt. If
				    				// the time cannot be set, recreating the file gives it a
				    				// current modification time instead.
				    				if (!linkCreator.setLastModified(System.currentTimeMillis()))
				    				{
				    					linkCreator.delete();
				    					linkCreator.createNewFile();
				    				}
				    			}
			    			}
		    			}
	    			}
	    		}
	    		else
	    		{
	    			// With no pinned link, the marker is dropped so that a later pin triggers a
	    			// rebuild.
	    			linkCreator.delete();
	    		}
	    	}
	    	catch (Throwable th)
	        {
				th.printStackTrace();
	        }
		}

		// Runs on every platform, after the Windows link handling, whether that handling succeeded
		// or not.
		new Preloader(args);
	}
	
	/**
	 * Constructs a new <code>Preloader</code> instance.
	 * 
	 * @param args command line arguments
	 */
	private Preloader(String[] args)
	{
		if (bMac)
		{
			//on OSX we might be in the mac app mode
			if (Boolean.getBoolean("mac.appmode"))
			{
				bMacAppMode = true;
			}
			else
			{
				//check whether we are a mac app as soon as the mac app property is not set
				List<String> appClassPaths = StringUtil.separateList(System.getProperty("java.class.path"), File.pathSeparator, false);
				
				int size = appClassPaths.size();
				
				for (int i = 0; i < size && !bMacAppMode; i++)
				{
					// The match must be at index > 0: the bundle path has to come before
					// "/Contents". Setting the property lets later code and the started
					// application see the same mode.
					if (appClassPaths.get(i).indexOf("/Contents/Resources/Java/appsclient.jar") > 0)
					{
						bMacAppMode = true;
						System.setProperty("mac.appmode", "true");
					}
				}
			}
		}

		//check first for update
		checkUpdate();
		
		// Must run after checkUpdate, on the freshly updated files, and before the class path is
		// built.
		preInstall();

		// Captured after the update and before startDesktopLauncher, which rewrites
		// java.class.path from this value.
		sInitClassPath = System.getProperty("java.class.path");

		startDesktopLauncher(args);
	}
	
	/**
	 * Updates the local installation from ${HOME}/visionx/update or {installation-dir}/update.
	 */
	private void checkUpdate()
	{
		// The library directory is the folder that holds this loader class; the installation root
		// is its parent.
		fiLibDir = new File(ResourceUtil.getPathForClass(ResourceUtil.getFqClassName(Preloader.class)));

		File fiUpdate = null;
		
		String sHome = System.getProperty("user.home");
		
		File fiWorkDir = new File(sHome, "visionx");

		if (fiWorkDir.exists())
		{
			fiUpdate = new File(fiWorkDir, "/update");
		}
		
		// The per-user update folder takes priority; the update folder in the installation
		// directory is the fallback.
		if (fiUpdate == null || !fiUpdate.exists())
		{
			fiUpdate = new File(fiLibDir.getParent(), "/update");
		}
		
		if (fiUpdate.exists())
		{
			FileSearch fsUpdateDone = new FileSearch();
			
			fsUpdateDone.search(fiUpdate, false, "*/.done_*");
			
			// If update was done the old one under this date will be erased at once.
			if (!fsUpdateDone.getFoundFiles().isEmpty())
			{
				// substring(6) strips the ".done_" prefix, leaving the dd_MM_yyyy date. For
				// ".done_dd_MM_yyyy" the folder becomes "update_dd_MM_yyyy_<millis>".
				File fiOld = new File(fiUpdate.getAbsolutePath() + "_" + FileUtil.getName(fsUpdateDone.getFoundFiles().get(0)).substring(6) + "_" + System.currentTimeMillis());
				
				if (rename(fiUpdate, fiOld))
				{
					new File(fiOld, FileUtil.getName(fsUpdateDone.getFoundFiles().get(0))).delete();
				}
				else
				{
					// Just deletes the done file and all directories underneath...
					if (FileUtil.deleteSub(fiUpdate, false, "!*/.done_*"))
					{
						// ...deletes then all files underneath
						FileUtil.deleteSub(fiUpdate, "*/.done_*");
					}
				}
			}
			else
			{
				FileSearch search = new FileSearch();

				// visionxloader.jar is excluded because it is the jar currently running this code.
				search.search(fiUpdate, true, "!*/lib/visionxloader.jar");

				ArrayUtil<String[]> auUpdateProtocol = new ArrayUtil<String[]>();

				File parentDir = fiLibDir.getParentFile();

				List<String> additionalDirs = search.getFoundDirectories();
				// Sorting puts parent paths before their children, which the single-level mkdir
				// below relies on.
				Collections.sort(additionalDirs);

				// Inside a Mac app bundle the libraries live in "Java" rather than "lib", so
				// update paths are mapped onto that name.
				boolean renamingLibToJava = bMac && fiLibDir.getName().equals("Java");

				// Used as idx + 1 to cut off the update folder path plus its separator, leaving
				// the path relative to the update root.
				int idx = fiUpdate.getAbsolutePath().length();
				try
				{
					//create required directories first (needed by Mac)
					for (String additionalDirName : additionalDirs)
					{
						File additionalDir = new File(additionalDirName);
						
						additionalDirName = additionalDirName.substring(idx + 1);

						if (renamingLibToJava && additionalDirName.equals("lib"))
						{
							additionalDirName = "Java";
						}

						File additionalTargetDir = new File(parentDir, additionalDirName);
						
						if (!additionalTargetDir.exists())
						{
							if (additionalTargetDir.mkdir())
							{
								// Inserted at the front so rollback deletes the deepest
								// directories first, while they are still empty. A null second
								// entry marks this as a created directory, not a backup.
								auUpdateProtocol.add(0, new String[] {additionalTargetDir.getAbsolutePath(), null});
							}
							else
							{
								throw new InterruptedException("Can't create directory: " + additionalTargetDir.getAbsolutePath());
							}
						}
					}
					
					List<String> updateFiles = search.getFoundFiles();

					// File names starting with "-" are deletion markers and sort before all normal
					// files; within each group, names sort alphabetically.
					Collections.sort(updateFiles, new Comparator<String>()
							{
								public int compare(String file1, String file2)
								{
									String name1 = FileUtil.getName(file1);
									String name2 = FileUtil.getName(file2);

									if (name1.startsWith("-"))
									{
										if (name2.startsWith("-"))
										{
											return name1.compareTo(name2);
										}
										else
										{
											return -1;
										}
									}
									else
									{
										if (name2.startsWith("-"))
										{
											return 1;
										}
										else
										{
											return name1.compareTo(name2);
										}
									}
								}
							});

					for (String updateFileName : updateFiles)
					{
						File updateFile = new File(updateFileName);

						updateFileName = updateFileName.substring(idx + 1);

						if (renamingLibToJava && updateFileName.startsWith("lib/"))
						{
							updateFileName = "Java" + updateFileName.substring(3);
						}

						File targetFile = new File(parentDir, updateFileName);

						// A name "-x.jar" means "delete x.jar". The target is backed up (renamed)
						// but nothing is copied in its place.
						boolean deleteFile = targetFile.getName().startsWith("-");

						if (deleteFile)
						{
							targetFile = new File(FileUtil.getDirectory(targetFile.getAbsolutePath()), targetFile.getName().substring(1));
						}

						if (targetFile.exists())
						{
							//create backup file.
							File backupFile = new File(targetFile.getAbsolutePath() + ".old");

							// Any leftover .old file is removed first, because renameTo may fail
							// if the destination exists.
							backupFile.delete();

							if (targetFile.renameTo(backupFile))
							{
								// Appended, so the protocol keeps created directories first
								// (deepest first) and backups after them.
								auUpdateProtocol.add(new String[] {targetFile.getAbsolutePath(), backupFile.getAbsolutePath()});
							}
							else
							{
								throw new InterruptedException("Can't create backup of: " + targetFile.getAbsolutePath());
							}
						}

						if (!deleteFile)
						{
							FileUtil.copy(updateFile, targetFile);
						}
					}
					
					System.out.println("Update successful!");
					
					// Set flag for ended update.
					String sDate = DateUtil.format(new Date(), "dd_MM_yyyy");
					
					// On success the update folder is moved aside under a date- and time-stamped
					// name, so it is not applied again.
					File fiOld = new File(fiUpdate.getAbsolutePath() + "_" + sDate + "_" + System.currentTimeMillis());
					
					if (!rename(fiUpdate, fiOld))
					{
						// If the move fails, the done marker makes the next start remove the
						// folder instead of reapplying it.
						new File(fiUpdate, ".done_" + sDate).createNewFile();
					}
				}
				catch (Exception ex)
				{
					ex.printStackTrace();

					for (String[] backupInfos : auUpdateProtocol)
					{
						// Rollback: backups are moved back over the partially copied targets, and
						// created directories are removed.
						if (backupInfos[1] != null)
						{
							//try to restore backup
							File backupFile = new File(backupInfos[1]);
							File targetFile = new File(backupInfos[0]);

							if (!targetFile.exists() || targetFile.delete())
							{
								if (!backupFile.renameTo(targetFile))
								{
									System.err.print("Can't restore file: " + backupInfos[1]);
								}
							}
							else
							{
								System.err.print("Can't delete backup file: " + backupInfos[0]);
							}
						}
						else
						{
							//try to delete created directory.
							if (!new File(backupInfos[0]).delete())
							{
								System.err.print("Can't delete directory: " + backupInfos[0]);
							}
						}
					}
				}
				finally
				{
					//remove all backup files (.old).
					for (String[] backupInfos : auUpdateProtocol)
					{
						// Runs after success and after rollback alike; on success the .old copies
						// are no longer needed.
						if (backupInfos[1] != null)
						{
							if (!new File(backupInfos[1]).delete())
							{
								System.err.print("Can't delete backup file: " + backupInfos[1]);
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Executes tasks which must be done before the main application is called with the new classloader with the possibly newly updated libraries. 
	 */
	private void preInstall()
	{
	}
	
	/**
	 * Renames a directory and checks also another method if the first 
	 * fails.
	 * 
	 * @param directory the directory to rename.
	 * @param target the new dir name
	 * 
	 * @return <code>true</code> if all was successful, otherwise <code>false</code>.
	 */
	private boolean rename(File directory, File target)
	{
		// Three attempts in turn: a plain rename, then an NIO move, then an ownership change
		// followed by an atomic move, and finally the OS rename or mv command.
		if (!directory.renameTo(target))
		{
			try
			{
				Files.move(directory.toPath(),  target.toPath());
				
				return true;
			}
			catch (Exception eIgnore)
			{
				System.out.println("Couldn't rename directory but trying to change owner! [" + eIgnore.getMessage() + "]");
				
				try
				{
					Files.setOwner(directory.toPath(),  FileSystems.getDefault().getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name")));
					
					Files.move(directory.toPath(),  target.toPath(), StandardCopyOption.ATOMIC_MOVE);
					
					return true;
				}
				catch (Exception eIgnore2)
				{
					System.out.println("Couldn't rename directory but trying with OS command! [" + eIgnore2.getMessage() + "]");
					
					Runtime rt = Runtime.getRuntime();
					
					try
					{
						Process p;
						
						if (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0)
						{
							// The Windows rename command takes only the new name, not a full path.
							p = rt.exec(new String[] {"cmd.exe", "/C", "rename", directory.getAbsolutePath(), target.getName()});
						}
						else
						{
							p = rt.exec(new String[] {"mv", directory.getAbsolutePath(), target.getAbsolutePath()});
						}
						
						p.waitFor();
						
						System.out.println("READING");
						
						System.out.println(new String(FileUtil.getContent(p.getInputStream())));
						
						System.out.println("READING");
						System.out.println(new String(FileUtil.getContent(p.getErrorStream())));
						
						// Success is judged by whether the source is gone, not by the exit code.
						return !directory.exists();
					}
					catch (Exception eIgnore3)
					{
						eIgnore3.printStackTrace();
					}
				}
				
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Starts the {@link DesktopLauncher} class and its {@link DesktopLauncher#preMain(String[], ClassLoader)} method
	 * with a newly created {@link ClassLoader}.
	 * 
	 * @param sArguments the start arguments
	 */
	private void startDesktopLauncher(String[] sArguments)
	{
		FileSearch search = new FileSearch();
		
		// Hidden entries are skipped; visionxloader.jar is listed before the other jars.
		search.search(fiLibDir, true, "!*/.*", "*/visionxloader.jar", "*.jar");

		if (bMac && bMacAppMode)
		{
			String sHome = System.getProperty("user.home");
            
            File fiWorkDir = new File(sHome, "visionx");
            
            if (fiWorkDir.exists())
            {
            	search.search(new File(fiWorkDir, "/lib"), true, "!*/.*", "*.jar");
            }
		}
		
		//maybe we have additional dependencies (e.g. external JDBC drivers) in the ext folder
		search.search(new File(fiLibDir, "/ext"), true, "!*/.*", "*.jar");
		
    	// The URL list covers every jar found. additionalURLs keeps only jars that are neither
    	// addons nor the loader and are not already in the visionx.jar manifest.
    	List<URL> lstClassPathURLs          = new ArrayUtil<URL>();
    	List<String> additionalURLs         = new ArrayUtil<String>();
    	StringBuilder builder               = new StringBuilder();
        	
    	for (String sFileName : search.getFoundFiles())
    	{
    		File fiFile = new File(sFileName);

    		String sName = fiFile.getName();

    		try
    		{
	    		lstClassPathURLs.add(fiFile.toURI().toURL());
	    		
    			if (!sName.startsWith("addon.") && !sName.equalsIgnoreCase("visionxloader.jar"))
    			{
    				additionalURLs.add(fiFile.getAbsolutePath());
    			}
    		}
    		catch (Exception rte)
    		{
    			//ignore, should not happen
    		}
    	}
    	
        JarFile jar = null;
        
    	try
        {
    		File fiManifestFile = new File(fiLibDir, "visionx.jar");
    		
        	jar = new JarFile(fiManifestFile);
        	
        	
        	// Each space-separated Class-Path entry is resolved against the library directory. The
        	// resulting path list ends with visionx.jar itself.
        	String classPath = jar.getManifest().getMainAttributes().getValue(Attributes.Name.CLASS_PATH);
        	
    		builder.setLength(0);
    		
    		String absolutePath;
        	
        	for (String sManifestEntry : classPath.split(" "))
        	{
        	    absolutePath = new File(fiLibDir, sManifestEntry).getAbsolutePath();
                
                builder.append(absolutePath);
        	    builder.append(File.pathSeparatorChar);
                
                // Manifest entries are removed so that java.class.path.additional lists only jars
                // outside the manifest.
                additionalURLs.remove(absolutePath);
        	}
    		
    		builder.append(fiManifestFile.getAbsolutePath());
        }
    	catch (Exception rte)
        {
        	//just make sure that the visionx.jar is in the class path, skip all other entries
        }
    	finally
    	{
	    	CommonUtil.close(jar);
    	}
    	
    	String sClassPath = null;
    	
		//if the visionxloader.jar is started, we do not add the visionxloader.jar explicitly (but via the manifest jar)
    	if (sInitClassPath.equals("Java/visionxloader.jar"))
		{
			//here the appbundler sets the java.class.path not exactly to the entry we started with, so we simply replace our own jar with the version from the visionx.jar manifest
	    	sClassPath = sInitClassPath.replace("Java/visionxloader.jar", builder.toString());
		}
		else
		{
    		//for WINDOWS and starting by bat we need \\ and for LINUX we need /
	    	sClassPath = sInitClassPath.replace("lib\\visionxloader.jar", builder.toString()).replace("lib/visionxloader.jar", builder.toString());
		}
        
		System.setProperty("java.class.path", sClassPath);
        
        if (!additionalURLs.isEmpty())
        {
            builder = new StringBuilder();
            
            for (String absolutePath : additionalURLs)
            {
            	builder.append(absolutePath);
            	builder.append(File.pathSeparatorChar);
            }
            
            // Each entry is followed by a path separator, including the last.
            System.setProperty("java.class.path.additional", builder.toString());
        }
        
		// The parent is this class's loader, so classes already visible to the preloader resolve
		// from there first.
		uclApp = new URLClassLoader(lstClassPathURLs.toArray(new URL[lstClassPathURLs.size()]), Preloader.class.getClassLoader());
	
		try
		{
			this.sArguments = sArguments;
			
			Class<?> clDesktopLauncher = Class.forName("com.obnodor.visionx.DesktopLauncher", true, uclApp);
			
			Method mPreMain = clDesktopLauncher.getMethod("preMain", new Class[] {String[].class, ClassLoader.class});
			
			// preMain receives the same loader that defined DesktopLauncher.
			mPreMain.invoke(null, sArguments, uclApp);
			
			Method mDesktopLauncher = clDesktopLauncher.getDeclaredMethod("getInstance");
			
			oDesktopLauncher = mDesktopLauncher.invoke(null);
			
			Method mPutObject = clDesktopLauncher.getDeclaredMethod("putObject", String.class, Object.class);
			
			// Hands this instance to the application under "PRELOADER" so it can call restart and
			// getLoader.
			mPutObject.invoke(oDesktopLauncher, "PRELOADER", this);
		}
		catch (Exception ex)
		{
			// The state is cleared so that restart does nothing after a failed start.
			oDesktopLauncher = null;
			this.sArguments = null;
			
			if (ex instanceof RuntimeException)
			{
				throw (RuntimeException)ex;
			}
			else
			{
				throw new RuntimeException(ex);
			}
		}
	}
	
	/**
	 * Closes the running application with its <code>closeNoExit()</code> method
	 * and restarts it. The restart will check during 
	 * the update procedure for new libs and will create a new {@link ClassLoader} for the load to 
	 * be able to load the new application startup-class.
	 */
	public void restart() throws Exception
	{
		if (oDesktopLauncher != null)
		{
			// A separate thread is used because invokeAndWait must not be called from the event
			// dispatch thread itself.
			Thread th = new Thread(new Runnable()
			{
				public void run()
				{
					Thread.currentThread().setContextClassLoader(uclApp);
					
					try
					{
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								try
								{
									Method mCloseNoExit = oDesktopLauncher.getClass().getMethod("closeNoExit");
								
									mCloseNoExit.invoke(oDesktopLauncher);
									
									if (uclApp != null)
									{
										// The loader is closed before checkUpdate so the update
										// can replace the jar files it had open.
										uclApp = CommonUtil.close(uclApp);
										
										Thread.currentThread().setContextClassLoader(null);
									}
									
									// Encourages releasing the old application's classes before
									// the new loader is created.
									System.gc();
									
									checkUpdate();
									
									// Reuses the arguments from the first start.
									startDesktopLauncher(sArguments);
								}
								catch (Exception ex)
								{
									ex.printStackTrace();
								}
							}
						});
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				};
			});
			
			th.start();
		}
	}
	
	/**
	 * Gets the application URLClassLoader.
	 * 
	 * @return the classloader or <code>null</code> if not ready
	 */
	public URLClassLoader getLoader()
	{
		return uclApp;
	}
}	// PreLoader
// end of file
