/*
 * Pairs a key's constraint name with its columns; both are set only by the constructor, and the
 * column array is kept as the given reference.
 */
package com.obnodor.rad.persist.jdbc;

import java.util.Arrays;

/**
 * A <code>Key</code> is a primary or unique key of a table: its constraint name and its columns.
 */
public class Key
{
	/** the constraint name. */
	private String name;

	/** the columns. */
	private Name[] columns;

	/**
	 * Creates a <code>Key</code>.
	 * 
	 * @param pName the constraint name
	 * @param pColumns the columns
	 */
	public Key(String pName, Name[] pColumns)
	{
		name = pName;
		columns = pColumns;
	}

	/**
	 * Gets the constraint name.
	 * 
	 * @return the name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Gets the columns.
	 * 
	 * @return the columns
	 */
	public Name[] getColumns()
	{
		return columns;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// For name PK_T and columns ID and NAME this yields PK_T[ID, NAME], with each column
		// printed by Name.toString.
		return name + Arrays.toString(columns);
	}
}
