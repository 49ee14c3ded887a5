package com.obnodor.visionx.server.compiler;

import com.obnodor.util.ArrayUtil;
import com.obnodor.util.FileSearch;
import com.obnodor.util.log.ILogger;
import com.obnodor.util.log.LoggerFactory;
import com.obnodor.util.type.StringUtil;
import com.obnodor.visionx.util.Problem;

import java.io.File;
import java.util.Iterator;
import java.util.List;

/**
 * Abstract implementation for a java compiler. Provides functionality to
 * get all relevant source files in an application. Only files that are
 * accepted ({@link #isSourceFileIncluded(String)}) are relevant.
 * All available files can be listed with {@link #getAllSourceFiles()}.
 */
public abstract class AbstractCompiler 
{
	/** the source directory array. */
	private ArrayUtil<String> sourceDirectories = null;

	/** the array of all files that are compiled if not excluded. */
	private ArrayUtil<String> includes = null;
	
	/** the array of all files that are not compiled. */
	private ArrayUtil<String> excludes = null;

    /** the log for debug information */
	private ILogger logger = null;
	
	/** the output directory of the compiled files. */
	private String outputDirectory = null;
	
	/**
	 * Creates a new instance of <code>AbstractCompiler</code>.
	 */
	protected AbstractCompiler()
	{
		// Leaves the output directory null, which is distinct from the empty string, since only ""
		// maps to the current directory.
		setOutputDirectory(null);
	}
	
	/***********************************************************************************/
	/**
	 * Compiles the source directories and returns the existing problems.
	 * 
	 * @return the list of problems for the source files
	 * @throws Exception if there is an internal error in compiler
	 */
	public abstract List<? extends Problem> compile() throws Exception;

	/**
	 * Adds the source directory.
	 * 
	 * @param pDirectory the directory path
	 */
	public void addSourceDirectory(String pDirectory)
	{
		if (sourceDirectories == null)
		{
			sourceDirectories = new ArrayUtil<String>(1);
		}

		// Paths are stored with forward slashes, so "a\b" and "a/b" count as the same directory
		// and duplicates are ignored.
		pDirectory = unify(pDirectory)[0];
		
		if (sourceDirectories.indexOf(pDirectory) < 0)
		{
			sourceDirectories.add(pDirectory);
		}
	}
	
	/**
	 * Removes the source directory.
	 * 
	 * @param pDirectory the path
	 * @return <code>true</code> if this list contained the specified element
	 */
	public boolean removeSourceDirectory(String pDirectory)
	{
		if (sourceDirectories != null)
		{
			// The path is unified before removal so that it matches the form used when it was
			// added.
			return sourceDirectories.remove(unify(pDirectory)[0]);
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Gets all registered source directories for this compiler.
	 * 
	 * @return the array of folders added to this compiler
	 * @see #addSourceDirectory(String)
	 */
	public String[] getSourceDirectories()
	{
		if (sourceDirectories == null)
		{
			return new String[0];
		}
		else
		{
			String result[] = new String[sourceDirectories.size()];
			sourceDirectories.toArray(result);
			
			return result;
		}
	}

	/**
	 * Add an array of includes. A named file is only compiled if there is
	 * no matching exclude. If there is no include a file is compiled if there
	 * is no matching exclude. Wildcards such * and ? can be used. It is the
	 * same behavior like {@link StringUtil#like(String, String) StringUtil.like}.
	 *
	 * @param pIncludes the array of all files that are compiled if not excluded.
	 */
	public void addIncludes(String... pIncludes) 
	{
		if (includes == null)
		{
			includes = new ArrayUtil<String>();
		}
		
		// Include patterns are stored unified, and duplicates are kept.
		includes.addAll(unify(pIncludes));
	}

	/**
	 * Removes some includes. If all include filters are removed then no include
	 * is checked, only excludes.
	 * 
	 * @param pIncludes the array of all files that are compiled if not excluded.
	 */
	public void removeIncludes(String... pIncludes)
	{
		if (includes != null)
		{
			// Once all includes are removed the list is empty but not null, so
			// isSourceFileIncluded then checks only the excludes.
			includes.removeAll(unify(pIncludes));
		}
	}
	
	/**
	 * Removes all includes.
	 */
	public void removeAllIncludes()
	{
		if (includes != null)
		{
			includes.clear();
		}
	}
	
	/**
	 * Add an array of excludes. A file that matches an exclude is not compiled,
	 * even if it matches an include. Wildcards such * and ? can be used. It is the
	 * same behavior like {@link StringUtil#like(String, String) StringUtil.like}.
	 *
	 * @param pExcludes the array of all files that are not compiled.
	 */
	public void addExcludes(String... pExcludes) 
	{
		if (excludes == null)
		{
			excludes = new ArrayUtil<String>();
		}
		
		excludes.addAll(unify(pExcludes));
	}
	
	/**
	 * Removes some excludes.
	 * 
	 * @param pExcludes the array of all files that are not compiled.
	 */
	public void removeExcludes(String... pExcludes)
	{
		if (excludes != null)
		{
			excludes.removeAll(unify(pExcludes));
		}
	}
	
	/**
	 * Removes all excludes.
	 */
	public void removeAllExcludes()
	{
		if (excludes != null)
		{
			excludes.clear();
		}
	}
	
	/**
	 * Sets the output directory for the compiled files. An empty string means the current directory.
	 * 
	 * @param pOutputDirectory the output directory.
	 */
	public void setOutputDirectory(String pOutputDirectory)
	{
		// An empty string resolves to the absolute working directory, while null is kept as null.
		if (pOutputDirectory != null && pOutputDirectory.length() == 0)
		{
			outputDirectory = new File("").getAbsolutePath();
		}
		else
		{
			outputDirectory = pOutputDirectory;
		}
	}
	
	/**
	 * Gets the target directory of all class files.
	 * 
	 * @return the target directory
	 */
	public String getOutputDirectory()
	{
		return outputDirectory;
	}
	
	/**
	 * Gets the list of all *.java files that exist in the source directory.
	 * 
	 * @return Returns the list of all files.
	 */
	public List<String> getAllSourceFiles()
	{
		FileSearch search = new FileSearch();

		for (String sourceDirectory : getSourceDirectories())
		{
			// Files from all source directories are collected into one search, recursively.
			search.search(sourceDirectory, true, new String[] {"*.java"});
		}

		return search.getFoundFiles();
	}

	/**
	 * Gets the list of all *.java files that exist in the source directory and that should be compiled.
	 * 
	 * @return Returns the list of relevant files.
	 * @see #getAllSourceFiles()
	 */
	public List<String> getAllCompilableSourceFiles()
	{
		// The list returned by the search is filtered in place.
		List<String> allSourceFiles = getAllSourceFiles();
		
		for (Iterator<String> iterator = allSourceFiles.iterator(); iterator.hasNext();) 
		{
			String fileName = iterator.next();
			
			if (!isSourceFileIncluded(fileName))
			{
				iterator.remove();
			}
		}

		return allSourceFiles;
	}

	/**
	 * This file checks, if this source file is to be compiled.
	 * 
	 * @param pSource path to the file under test.
	 * @return <code>true</code> if the file is included, <code>false</code> else.
	 * @see StringUtil#like(String, String) StringUtil.like
	 */
	protected boolean isSourceFileIncluded(String pSource)
	{
		// The path is normalized lazily and at most once; excludes are checked first so an exclude
		// always overrides an include.
		String fileName = null;
		
		if (excludes != null)
		{
			fileName = pSource.replace('\\', '/');

			for (String pattern : excludes)
			{
				if (StringUtil.like(fileName, pattern))
				{
					return false;
				}
			}
		}
		
		// With no include list, or an empty one, every non-excluded file passes; with a non-empty
		// list the file must match a pattern.
		if (includes != null && includes.size() > 0)
		{
			if (fileName == null)
			{
				fileName = pSource.replace('\\', '/');
			}
			
			for (String pattern : includes)
			{
				if (StringUtil.like(fileName, pattern))
				{
					return true;
				}
			}
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Unify the path names by replacing '\' with '/'. It is faster than using a regular expression.
	 * 
	 * @param pPaths the paths that have to be unified.
	 * @return the unified array of paths.
	 */
	protected String[] unify(String ... pPaths)
	{
		int i;
		int len;
		
		String[] result = new String[pPaths.length];
		
		for (i = 0, len = pPaths.length; i < len; i++)
		{
			// A null element throws a NullPointerException.
			result[i] = pPaths[i].replace('\\', '/');
		}
		
		return result;
	}
	
    /**
     * Writes a debug information
     * 
     * @param pMessage the debug information.
     */
    public void debug(Object ... pMessage)
    {
    	// The logger is created lazily for the runtime subclass, on first use.
    	if (logger == null)
    	{
    		logger = LoggerFactory.getInstance(getClass());
    	}
    	
    	logger.debug(pMessage);
    }

    /**
     * Writes an information.
     * 
     * @param pMessage the information.
     */
    public void info(Object ... pMessage)
    {
    	if (logger == null)
    	{
    		logger = LoggerFactory.getInstance(getClass());
    	}
    	
    	logger.info(pMessage);
    }

    /**
     * Writes an error.
     * 
     * @param pMessage the error.
     */
    public void error(Object ... pMessage)
    {
    	if (logger == null)
    	{
    		logger = LoggerFactory.getInstance(getClass());
    	}
    	
    	logger.error(pMessage);
    }
}
