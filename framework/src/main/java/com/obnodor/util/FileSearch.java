/*
 * Collects the absolute paths of files and directories under a directory, filtered by include and
 * exclude patterns. The public search parses the patterns once into a Patterns object, then walks
 * the directory depth-first in sorted order. Each entry's relative path is checked against the
 * excludes and then the includes. Matches are appended to two lists that grow over repeated
 * searches until clear replaces them. searchFirstFile runs the same walk on a private instance and
 * stops at the first matching file.
 */
package com.obnodor.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.obnodor.util.type.StringUtil;

/**
 * Searches files and directories with wildcard patterns. A pattern starting with <code>!</code> excludes.
 * A pattern with a <code>/</code> is matched against the path relative to the searched directory, with a
 * leading <code>/</code> and, for directories, a trailing <code>/</code> (e.g. <code>/lib/a.jar</code>,
 * <code>/lib/</code>); a pattern without <code>/</code> is matched against the name only. An entry is found if
 * it matches no exclude pattern and any include pattern (or there is none). Excluded directories are not
 * searched. The found files and directories accumulate until {@link #clear()}.
 */
public class FileSearch
{
	/** the found files. */
	private List<String> foundFiles = new ArrayList<String>();
	
	/** the found directories. */
	private List<String> foundDirectories = new ArrayList<String>();
	
	/** whether patterns are case sensitive. */
	private boolean caseSensitive = true;
	
	/**
	 * Creates a new search.
	 */
	public FileSearch()
	{
	}
	
	/**
	 * Searches a directory.
	 * 
	 * @param pDirectory the directory
	 * @param pRecursive <code>true</code> to search sub directories too
	 * @param pPatterns the include and exclude patterns
	 */
	public void search(File pDirectory, boolean pRecursive, String... pPatterns)
	{
		// A null or non-directory adds nothing and raises no error.
		if (pDirectory == null || !pDirectory.isDirectory())
		{
			return;
		}
		
		// The case setting is read when the patterns are built, so changing it affects only later
		// searches.
		Patterns patterns = new Patterns(pPatterns, caseSensitive);
		
		// The root is "/", so entries become "/name" or, for directories, "/name/".
		search(pDirectory, "/", pRecursive, patterns, false);
	}
	
	/**
	 * Searches a directory.
	 * 
	 * @param pDirectory the directory path
	 * @param pRecursive <code>true</code> to search sub directories too
	 * @param pPatterns the include and exclude patterns
	 */
	public void search(String pDirectory, boolean pRecursive, String... pPatterns)
	{
		if (pDirectory != null)
		{
			search(new File(pDirectory), pRecursive, pPatterns);
		}
	}
	
	/**
	 * Gets the absolute paths of the found files.
	 * 
	 * @return the files
	 */
	public List<String> getFoundFiles()
	{
		// Returns the live list; clear installs new lists, so a list obtained earlier keeps its
		// contents.
		return foundFiles;
	}
	
	/**
	 * Gets the absolute paths of the found directories.
	 * 
	 * @return the directories
	 */
	public List<String> getFoundDirectories()
	{
		return foundDirectories;
	}
	
	/**
	 * Forgets all found files and directories.
	 */
	public void clear()
	{
		foundFiles = new ArrayList<String>();
		foundDirectories = new ArrayList<String>();
	}
	
	/**
	 * Sets whether the patterns are case sensitive (default).
	 * 
	 * @param pCaseSensitive <code>true</code> for case sensitive
	 */
	public void setCaseSensitive(boolean pCaseSensitive)
	{
		caseSensitive = pCaseSensitive;
	}
	
	/**
	 * Searches the first file in a directory and its sub directories.
	 * 
	 * @param pDirectory the directory
	 * @param pPatterns the include and exclude patterns
	 * @return the first file or <code>null</code>
	 */
	public static File searchFirstFile(File pDirectory, String... pPatterns)
	{
		if (pDirectory == null || !pDirectory.isDirectory())
		{
			return null;
		}
		
		FileSearch search = new FileSearch();
		// Always case sensitive and recursive; found directories are recorded but never returned.
		search.search(pDirectory, "/", true, new Patterns(pPatterns, true), true);
		
		// The first file in depth-first sorted order: "/a/x.txt" comes before "/b.txt" because
		// directory "a" sorts before "b.txt" and is entered where it appears.
		return search.foundFiles.isEmpty() ? null : new File(search.foundFiles.get(0));
	}
	
	/**
	 * Searches a directory.
	 * 
	 * @param pDirectory the directory
	 * @param pRelative the relative path of the directory, with leading and trailing <code>/</code>
	 * @param pRecursive <code>true</code> to search sub directories
	 * @param pPatterns the patterns
	 * @param pFirstOnly <code>true</code> to stop at the first found file
	 * @return <code>true</code> to stop the search
	 */
	private boolean search(File pDirectory, String pRelative, boolean pRecursive, Patterns pPatterns, boolean pFirstOnly)
	{
		File[] files = pDirectory.listFiles();
		
		// listFiles gives null when the directory can't be listed, and that case is treated as
		// empty.
		if (files == null)
		{
			return false;
		}
		
		// Sorting makes the order of the results, and so the first file found, deterministic.
		Arrays.sort(files);
		
		for (File file : files)
		{
			boolean bDirectory = file.isDirectory();
			
			// For example, "/lib/" plus the file "a.jar" gives "/lib/a.jar", and plus the
			// directory "ext" gives "/lib/ext/".
			String sRelative = pRelative + file.getName() + (bDirectory ? "/" : "");
			
			// An excluded entry is neither recorded nor, if it is a directory, searched.
			if (!pPatterns.isExcluded(sRelative))
			{
				if (pPatterns.isIncluded(sRelative))
				{
					if (bDirectory)
					{
						foundDirectories.add(file.getAbsolutePath());
					}
					else
					{
						foundFiles.add(file.getAbsolutePath());
						
						if (pFirstOnly)
						{
							return true;
						}
					}
				}
				
				// A directory is searched even if it isn't included itself, so "*.jar" also finds
				// jars in sub directories; a true result ends every level of the walk.
				if (bDirectory && pRecursive && search(file, sRelative, true, pPatterns, pFirstOnly))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Matches a relative path against a path pattern. A pattern that ends with <code>/*</code> matches the
	 * entry itself, too (<code>*&#47;.*&#47;*</code> matches the hidden file <code>/.recompile</code>), and a
	 * directory matches also without its trailing <code>/</code>.
	 * 
	 * @param pPath the relative path with leading <code>/</code>, and trailing <code>/</code> for directories
	 * @param pPattern the pattern
	 * @return <code>true</code> if the path matches
	 */
	static boolean matchesPath(String pPath, String pPattern)
	{
		if (StringUtil.like(pPath, pPattern))
		{
			return true;
		}
		
		// The root "/" keeps its slash because of the length check; for example, "/lib/" becomes
		// "/lib".
		String sPath = pPath.length() > 1 && pPath.endsWith("/") ? pPath.substring(0, pPath.length() - 1) : pPath;
		
		// The reference comparison is true only when the slash was stripped, which skips a
		// repeated match of the same string.
		if (sPath != pPath && StringUtil.like(sPath, pPattern))
		{
			return true;
		}
		
		return pPattern.endsWith("/*") && StringUtil.like(sPath, pPattern.substring(0, pPattern.length() - 2));
	}
	
	/**
	 * The include and exclude patterns of a search.
	 */
	private static final class Patterns
	{
		/** the include patterns. */
		private final List<String> includes = new ArrayList<String>();
		
		/** the exclude patterns. */
		private final List<String> excludes = new ArrayList<String>();
		
		/** whether the match is case sensitive. */
		private final boolean caseSensitive;
		
		/**
		 * Creates the patterns.
		 * 
		 * @param pPatterns the patterns
		 * @param pCaseSensitive whether the match is case sensitive
		 */
		Patterns(String[] pPatterns, boolean pCaseSensitive)
		{
			caseSensitive = pCaseSensitive;
			
			if (pPatterns != null)
			{
				for (String pattern : pPatterns)
				{
					if (pattern != null && !pattern.isEmpty())
					{
						// Backslashes become "/", so Windows-style patterns are treated like path
						// patterns.
						String sPattern = pattern.replace('\\', '/');
						
						if (!caseSensitive)
						{
							// The patterns are lowered here and the paths in matches, so both
							// sides are compared in lower case.
							sPattern = sPattern.toLowerCase();
						}
						
						// The "!" is removed after lowering; for example, "!*.tmp" becomes the
						// exclude pattern "*.tmp".
						if (sPattern.startsWith("!"))
						{
							excludes.add(sPattern.substring(1));
						}
						else
						{
							includes.add(sPattern);
						}
					}
				}
			}
		}
		
		/**
		 * Gets whether a path matches an include pattern, or there is none.
		 * 
		 * @param pRelative the relative path
		 * @return <code>true</code> if included
		 */
		boolean isIncluded(String pRelative)
		{
			// With no include pattern, every entry that isn't excluded is included.
			return includes.isEmpty() || matches(includes, pRelative);
		}
		
		/**
		 * Gets whether a path matches an exclude pattern.
		 * 
		 * @param pRelative the relative path
		 * @return <code>true</code> if excluded
		 */
		boolean isExcluded(String pRelative)
		{
			return matches(excludes, pRelative);
		}
		
		/**
		 * Gets whether a path matches one of the patterns.
		 * 
		 * @param pPatterns the patterns
		 * @param pRelative the relative path
		 * @return <code>true</code> if a pattern matches
		 */
		private boolean matches(List<String> pPatterns, String pRelative)
		{
			if (pPatterns.isEmpty())
			{
				return false;
			}
			
			String sPath = caseSensitive ? pRelative : pRelative.toLowerCase();
			
			// The name is the last segment without the trailing slash: "/lib/ext/" gives "ext",
			// and "/a.jar" gives "a.jar".
			String sName = sPath.endsWith("/") ? sPath.substring(0, sPath.length() - 1) : sPath;
			sName = sName.substring(sName.lastIndexOf('/') + 1);
			
			for (String pattern : pPatterns)
			{
				// A pattern with a "/" is matched against the whole relative path, and any other
				// pattern only against the name.
				if (pattern.indexOf('/') >= 0 ? matchesPath(sPath, pattern) : StringUtil.like(sName, pattern))
				{
					return true;
				}
			}
			
			return false;
		}
	}
	
}	// FileSearch
