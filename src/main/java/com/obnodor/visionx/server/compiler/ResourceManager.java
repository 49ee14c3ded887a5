package com.obnodor.visionx.server.compiler;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.type.FileUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The <code>ResourceManager</code> copies all non-java files from source directories
 * into an output directory.
 */
public class ResourceManager
{
	/** the resource path combinations. */
	private Hashtable<String, String> resourcePaths = null;

	/** the list of all changed resources in the last call. */
	private List<String> changedResources = new ArrayUtil<String>();
	
	/** the list of all deleted resources in the last call. */
	private List<String> deletedResources = new ArrayUtil<String>();
	
	/**
	 * Creates a new instance of <code>ResourceManager</code>.
	 */
	public ResourceManager()
	{
	}
	
	/**
	 * Adds a mapping from the source directory to the target directory.
	 * 
	 * @param pSourceDirectory the source directory.
	 * @param pTargetDirectory the target directory.
	 */
	public void addResourcePath(String pSourceDirectory, String pTargetDirectory)
	{
		if (resourcePaths == null)
		{
			resourcePaths = new Hashtable<String, String>();
		}
		
		resourcePaths.put(pSourceDirectory, pTargetDirectory);
	}
	
	/**
	 * Removes the source directory from a mapping.
	 * 
	 * @param pSourceDirectory the source directory.
	 */
	public void removeResourcePath(String pSourceDirectory)
	{
		if (resourcePaths != null)
		{
			resourcePaths.remove(pSourceDirectory);
		}
	}
	
	/**
	 * Copies all defined resources from sources directories to target directories.
	 * 
	 * @throws IOException if copy actions fails
	 * @see #addResourcePath(String, String)
	 */
	public void copy() throws IOException
	{
		if (resourcePaths != null)
		{
			FileSearch search = new FileSearch();
			
			changedResources.clear();
			deletedResources.clear();
			
			Map<String, List<String>> mapAllTargetFiles = new HashMap<String, List<String>>();
			List<String> listTargetFiles;
			
			for (Map.Entry<String, String> entry : resourcePaths.entrySet())
			{
				String sourcePath = entry.getKey();
				String targetPath = entry.getValue();
				
				// Each target directory is scanned only once even when several sources map to it,
				// so files from all of those sources are protected from deletion.
				listTargetFiles = mapAllTargetFiles.get(targetPath);
				
				if (listTargetFiles == null)
				{
					search.clear();
					// Target listing excludes hidden entries, class files and .old files, so
					// compiled output is never deleted.
					search.search(targetPath, true, new String[] {"!/.*", "!*.class", "!*.old"});
					listTargetFiles = search.getFoundFiles();
					mapAllTargetFiles.put(targetPath, listTargetFiles);
				}
				
				search.clear();
				search.search(sourcePath, true, new String[] {"!*/.*/*", "!*/*.java", "!*.old"});
				
				File originFile;
				File destinationFile;
				int lenSourcePath = sourcePath.length();
				
				for (String sourceResource : search.getFoundFiles())
				{
					originFile = new File(sourceResource);
					
					if (!originFile.isHidden())
					{
						// The relative part is taken by string length, so a source path with a
						// trailing slash keeps a leading separator; File handles both forms.
						destinationFile = new File(targetPath, sourceResource.substring(lenSourcePath));
						
						// Files still present in the source are removed from the deletion
						// candidates before the copy check.
						listTargetFiles.remove(destinationFile.getAbsolutePath());
						
						// Copying happens when the target is missing, older than the source, or
						// differs in size.
						if (!(destinationFile.exists()
								&& destinationFile.lastModified() >= originFile.lastModified()
								&& destinationFile.length() == originFile.length()))
						{
							destinationFile.getParentFile().mkdirs();
							FileUtil.copy(originFile, destinationFile);
	
							changedResources.add(destinationFile.getAbsolutePath());
						}
					}
				}
			}
			
			File file;
			
			//Resources that ware in the target but where not in the source.
			for (List<String> value : mapAllTargetFiles.values())
			{
				for (String filename : value)
				{
					file = new File(filename);
					
					if (!file.isHidden())
					{
						if (file.delete())
						{
							deletedResources.add(file.getAbsolutePath());
						}
					}
				}
			}
		}
	}
	
	/**
	 * Gets the changed resources after {@link #copy()} was performed.
	 * 
	 * @return returns the list of all changed resource files.
	 */
	public List<String> getChangedResources()
	{
		// This is the live list, which is cleared on the next copy call.
		return changedResources;
	}
	
	/**
	 * Gets the deleted resources after {@link #copy()} was performed.
	 * 
	 * @return returns the list of all deleted resource files.
	 */
	public List<String> getDeletedResources()
	{
		return deletedResources;
	}
}
