/*
 * Keeps one image mapping together in a fixed record: a data book and the names of three of its
 * columns, for the original images, the replacement images and the mapping names. All fields are
 * final, and the constructor accepts any values without checks, null included. Code that reads the
 * mapping takes the data book and the column names from the getters and reads the values itself.
 */
package com.obnodor.visionx.components;

import jvx.rad.model.IDataBook;

/**
 * The {@link MappingEntry} is one image mapping of an {@link ImageMapPanel}: the data book with
 * the mappings, the column with the original image names, the column with the replacement image
 * names and the column with the mapping names.
 */
public final class MappingEntry
{
	/** the data book. */
	private final IDataBook dataBook;
	
	/** the column with the original image names. */
	private final String sourceColumn;
	
	/** the column with the replacement image names. */
	private final String replacementColumn;
	
	/** the column with the mapping names. */
	private final String mappingColumn;
	
	/**
	 * Creates a new {@link MappingEntry}.
	 * 
	 * @param pDataBook the data book
	 * @param pSourceColumn the column with the original image names
	 * @param pReplacementColumn the column with the replacement image names
	 * @param pMappingColumn the column with the mapping names
	 */
	public MappingEntry(IDataBook pDataBook, String pSourceColumn, String pReplacementColumn, String pMappingColumn)
	{
		// No check that the three columns exist in the data book; a wrong name only shows when
		// someone reads the column.
		dataBook = pDataBook;
		sourceColumn = pSourceColumn;
		replacementColumn = pReplacementColumn;
		mappingColumn = pMappingColumn;
	}
	
	/**
	 * Gets the data book.
	 * 
	 * @return the data book
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}
	
	/**
	 * Gets the column with the original image names.
	 * 
	 * @return the column name
	 */
	public String getSourceColumn()
	{
		return sourceColumn;
	}
	
	/**
	 * Gets the column with the replacement image names.
	 * 
	 * @return the column name
	 */
	public String getReplacementColumn()
	{
		return replacementColumn;
	}
	
	/**
	 * Gets the column with the mapping names.
	 * 
	 * @return the column name
	 */
	public String getMappingColumn()
	{
		return mappingColumn;
	}
	
}	// MappingEntry
