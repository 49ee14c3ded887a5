/*
 * Holds a sort order as two parallel arrays of equal length, column names and an ascending flag
 * per column. The constructors copy the input, and the getters return copies, so the arrays can't
 * be changed from outside.
 */
package jvx.rad.model;

import java.util.Arrays;

/**
 * The sort order of rows: column names, each ascending or descending.
 */
public class SortDefinition implements Cloneable
{
	/** the columns. */
	private String[] columns;
	
	/** ascending per column. */
	private boolean[] ascending;

	/**
	 * Sorts ascending by columns.
	 * 
	 * @param pColumns the column names
	 */
	public SortDefinition(String... pColumns)
	{
		this(true, pColumns);
	}

	/**
	 * Sorts by columns, all in the same direction.
	 * 
	 * @param pAscending <code>true</code> for ascending
	 * @param pColumns the column names
	 */
	public SortDefinition(boolean pAscending, String... pColumns)
	{
		// A null column array gives an empty sort, so the arrays are never null.
		columns = pColumns == null ? new String[0] : pColumns.clone();
		ascending = new boolean[columns.length];
		Arrays.fill(ascending, pAscending);
	}

	/**
	 * Sorts by columns, each in its own direction.
	 * 
	 * @param pColumns the column names
	 * @param pAscending ascending per column; missing entries are ascending
	 */
	public SortDefinition(String[] pColumns, boolean[] pAscending)
	{
		columns = pColumns == null ? new String[0] : pColumns.clone();
		ascending = new boolean[columns.length];
		
		for (int i = 0; i < columns.length; i++)
		{
			// Missing flags default to ascending: columns {"A", "B", "C"} with flags {false} give
			// {false, true, true}.
			ascending[i] = pAscending == null || i >= pAscending.length || pAscending[i];
		}
	}

	/**
	 * Gets the column names.
	 * 
	 * @return the column names
	 */
	public String[] getColumns()
	{
		return columns.clone();
	}

	/**
	 * Gets ascending per column.
	 * 
	 * @return ascending flags
	 */
	public boolean[] isAscending()
	{
		return ascending.clone();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (!(pObject instanceof SortDefinition))
		{
			return false;
		}
		
		SortDefinition sd = (SortDefinition)pObject;
		
		return Arrays.equals(columns, sd.columns) && Arrays.equals(ascending, sd.ascending);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		// The hash is built from the same two arrays that equals compares, so equal sort
		// definitions hash alike.
		return Arrays.hashCode(columns) * 31 + Arrays.hashCode(ascending);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		for (int i = 0; i < columns.length; i++)
		{
			if (i > 0)
			{
				sb.append(", ");
			}
			sb.append(columns[i]);
			// Columns NAME ascending and ID descending print as "NAME ASC, ID DESC"; an empty sort
			// prints "".
			sb.append(ascending[i] ? " ASC" : " DESC");
		}
		
		return sb.toString();
	}

}	// SortDefinition
