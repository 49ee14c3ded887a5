package com.obnodor.rad.help;

import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Caches the directory structure of the given root directory.
 */
public class FileSystemCache
{
	
	/** The Logger. */
	private static final ILogger LOGGER = LoggerFactory.getInstance(FileSystemCache.class);
	
	/** Cache of already scanned directories. */
	private Map<Path, List<Path>> cache = new HashMap<Path, List<Path>>();
	
	/** Directory root of structure documentation. */
	private Path root = null;

	/**
	 * Creates a new instance of <code>FileSystemCache</code>.
	 * 
	 * @param pRoot directory root of structure documentation
	 */
	public FileSystemCache(Path pRoot)
	{
		root = pRoot;
	}
	
	/**
	 * Creates and stores all contained files and subdirectories for pPath as list entries.
	 * All paths returned in the list are paths to children of pPath and returned relative to
	 * the root.
	 * 
	 * @param pPath parent directory with relative path to root
	 * @return a list of contained files and subdirectories
	 */
	public List<Path> getChildren(Path pPath)
	{
		Path path = pPath;
		if (path == null)
		{
			path = root;
		}
		else
		{
			path = root.resolve(path);
		}
		
		// The cache is keyed by the resolved path, so null and the root's own relative form share
		// one entry; entries are never refreshed, so later file system changes stay unseen.
		List<Path> children = cache.get(path);
		
		if (children == null)
		{
			// A path that is missing or not a directory yields an immutable empty list, which is
			// cached too.
			children = Collections.emptyList();
			
			if (Files.isDirectory(path))
			{
				children = new ArrayList<Path>();
			
				try (DirectoryStream<Path> childPaths = Files.newDirectoryStream(path))
				{
					for (Path childPath : childPaths)
					{
						if (include(childPath))
						{
							// Children are stored relative to the root so they can be passed back
							// into getChildren as keys.
							children.add(root.relativize(childPath));
						}
					}
				} 
				catch (IOException e)
				{
					// On a read failure the entries collected so far are kept and cached, so a
					// partial listing is never retried.
					LOGGER.error(e);
				}
			}
			
			cache.put(path, children);
		}
		
		return children;
	}
	
	/**
	 * Checks if given pPath should be included to table of contents tree or not.
	 * 
	 * @param pPath a relative path
	 * @return <code>true</code> if path should be included to tree, <code>false</code> otherwise
	 */
	private boolean include(Path pPath)
	{
		String fileName = pPath.getFileName().toString();
		// Hidden dot files and the directory's own index.html and structure.css are excluded from
		// the tree.
		return !fileName.startsWith(".") && !"index.html".equalsIgnoreCase(fileName) && !"structure.css".equalsIgnoreCase(fileName);
	}
	
}
