package com.obnodor.visionx.server;

import java.io.File;
import java.util.Comparator;

/**
 * A <code>FileModifiedComparator</code> sorts files by their last modification time and,
 * if equal, by their name.
 */
class FileModifiedComparator implements Comparator
{
	/** The owner of the comparator. */
	final AppManager manager;
	
	/**
	 * Creates a new <code>FileModifiedComparator</code> for the given <code>AppManager</code>.
	 * 
	 * @param pCompilationHandler owner of the comparator.
	 */
	FileModifiedComparator(AppManager pCompilationHandler)
	{
		manager = pCompilationHandler;
	}
	
	/**
	 * Compares two files by their last modification time and, if equal, by their name.
	 * 
	 * @param pFile1 the first file
	 * @param pFile2 the second file
	 * @return a negative value, zero or a positive value
	 */
	public int compareFiles(File pFile1, File pFile2)
	{
		// lastModified returns 0 for a missing file, so missing files sort first.
		long file1Date = pFile1.lastModified(); 
		long file2Date = pFile2.lastModified(); 
		
		if (file1Date < file2Date)
		{
			return -1;
		}
		else if (file1Date > file2Date)
		{
			return 1;
		}
		
		// Equal times fall back to the name, so files with the same timestamp still get a stable
		// order.
		return pFile1.getName().compareTo(pFile2.getName());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public int compare(Object pArg0, Object pArg1)
	{
		// Raw Comparator; passing anything other than File throws ClassCastException.
		return compareFiles((File)pArg0, (File)pArg1);
	}
	
}	// FileModifiedComparator
