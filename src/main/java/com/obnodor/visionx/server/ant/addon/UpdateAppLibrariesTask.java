package com.obnodor.visionx.server.ant.addon;

import com.obnodor.rad.server.config.Configuration.ApplicationListOption;
import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.persist.ApplicationStorage;
import com.obnodor.visionx.server.AppManager;

import java.io.File;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.ResourceCollection;

/**
 * The <code>UpdateAppLibrariesTask</code> replaces the libraries of all visible applications
 * with the libraries of the configured resource collections.
 * 
 * @see AppManager
 * @see ArrayUtil
 * @see FileSearch
 */
public class UpdateAppLibrariesTask extends Task
{
	/** the type. */
	private String type;
	
	/** the addon file collections. */
	private ArrayUtil<ResourceCollection> collections = new ArrayUtil<ResourceCollection>();
	
	/**
	 * Creates a new instance of <code>UpdateAppLibrariesTask</code>.
	 */
	public UpdateAppLibrariesTask()
	{
		super();
	}

	/**
	 * {@inheritDoc}
	 */
	public void execute()
	{
		checkParameters();
		
		File file;
		String name;
		
		int count;

		List<String[]> allLibraries = new ArrayUtil<String[]>();
		
		// collect libraries from collection
		for (count = 0; count < collections.size(); count++)
		{
			ResourceCollection col = collections.get(count);
			
			// Only file sets are accepted; any other collection aborts the task before any library
			// is copied.
			if (col instanceof FileSet && col.isFilesystemOnly())
			{
				DirectoryScanner scanner = ((FileSet)col).getDirectoryScanner(getProject());
				
				for (String lib : scanner.getIncludedFiles())
				{
					// The list holds String arrays, so contains with a String never matches and
					// this check filters nothing.
					if (!allLibraries.contains(lib))
					{
						// Each entry is {file name, absolute source path}, and matching below uses
						// only the file name.
						allLibraries.add(new String[]{FileUtil.getName(lib), new File(scanner.getBasedir(), lib).getAbsolutePath()});
					}
				}
			}
			else
			{
				throw new BuildException("Only FileSystem resources are supported.");
			}
		}
		
		FileSearch search = new FileSearch();
		
		for (String app : AppManager.listApplicationNames(ApplicationListOption.Visible))
		{
			AppManager manager = AppManager.getInstance(app);
			
			File libDir; 
			
			// Any type other than client or server falls back to the shared library directory.
			if (type.equals("client"))
			{
				libDir = manager.getClientLibDir();
			}
			else if (type.equals("server"))
			{
				libDir = manager.getServerLibDir();
			}
			else
			{
				libDir = manager.getSharedLibDir();
			}
			
			search.clear();
			// Searches non-recursively for jars, ignoring hidden entries.
			search.search(libDir, false, new String[] {"!*/.*", "*.jar"});
			
			List<String> allAddLibraries = new ArrayUtil<String>();
			
			for (String addLibrary : search.getFoundFiles())
			{
				name = FileUtil.getName(addLibrary);
				
				// Existing jars are only overwritten; addon libraries with no same-named jar in
				// the directory are never added.
				for (String[] startLib : allLibraries)
				{
					if (name.equals(startLib[0]))
					{
						try
						{
							file = new File(addLibrary);

							FileUtil.copy(new File(startLib[1]), file);
							
							allAddLibraries.add(file.getAbsolutePath());
						}
						catch (Exception e)
						{
							throw new BuildException("Can't replace existing library '" + addLibrary + "' with library from Addon '" + startLib[1] + "'");
						}
					}
				}
			}
			
			// Only server libraries are written into the application descriptor's classpath.
			if (type.equals("server"))
			{
				try
				{
					//just replace all updated files in application descriptor
					ApplicationStorage.updateClasspath(manager, allAddLibraries);
				}
				catch (Exception e)
				{
					throw new BuildException("Can't update server classpath!");
				}
			}
		}
	}

	/**
	 * Check parameters, generate exception if necessary.
	 */
	protected void checkParameters()
	{
		if (StringUtil.isEmpty(type))
		{
			throw new BuildException("property 'type' must be set!", getLocation());
		}
	}

	/**
	 * Sets the type of the libraries (client, server or shared).
	 * 
	 * @param pType the type.
	 */
	public void setType(String pType)
	{
		type = pType;
	}
	
	/**
	 * Add a new file set.
	 * 
	 * @param pSet the file set.
	 */
	public void addFileset(FileSet pSet)
	{
		add(pSet);
	}
	
	/**
	 * Add a resource collection.
	 * 
	 * @param pCollection the collection.
	 */
	public void add(ResourceCollection pCollection)
	{
		collections.add(pCollection);
	}
}
