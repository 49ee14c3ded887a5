/*
 * Keeps an ordered list of distinct column names, the order in which a control lays out its
 * columns. All additions by name go through addColumnNames(int, String...), which skips nulls and
 * names already present, so the list never holds a duplicate when filled that way. setColumnNames
 * clears first and then adds.
 */
package jvx.rad.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The ordered list of column names a control shows.
 */
public class ColumnView
{
	/** the column names. */
	private List<String> columnNames = new ArrayList<String>();

	/**
	 * Creates an empty view.
	 */
	public ColumnView()
	{
	}

	/**
	 * Creates a view of column names.
	 * 
	 * @param pColumnNames the column names
	 */
	public ColumnView(String... pColumnNames)
	{
		addColumnNames(pColumnNames);
	}

	/**
	 * Creates a view of the not ignored columns of a row definition (see {@link RowDefinition#isColumnIgnored(String)}).
	 * 
	 * @param pRowDefinition the row definition
	 */
	public ColumnView(IRowDefinition pRowDefinition)
	{
		for (String sName : pRowDefinition.getColumnNames())
		{
			// Names that the static check reports as ignored are left out; the rest keep the order
			// of the row definition.
			if (!RowDefinition.isColumnIgnored(sName))
			{
				columnNames.add(sName);
			}
		}
	}

	/**
	 * Gets the count of columns.
	 * 
	 * @return the count
	 */
	public int getColumnCount()
	{
		return columnNames.size();
	}

	/**
	 * Gets the column name at an index.
	 * 
	 * @param pIndex the index
	 * @return the column name
	 */
	public String getColumnName(int pIndex)
	{
		return columnNames.get(pIndex);
	}

	/**
	 * Gets the index of a column name.
	 * 
	 * @param pColumnName the column name
	 * @return the index, or -1
	 */
	public int getColumnNameIndex(String pColumnName)
	{
		return columnNames.indexOf(pColumnName);
	}

	/**
	 * Gets the column names.
	 * 
	 * @return the column names
	 */
	public String[] getColumnNames()
	{
		// A new array is returned each time, so changing it does not change the view.
		return columnNames.toArray(new String[columnNames.size()]);
	}

	/**
	 * Replaces the column names.
	 * 
	 * @param pColumnNames the column names
	 */
	public void setColumnNames(String... pColumnNames)
	{
		columnNames.clear();
		addColumnNames(pColumnNames);
	}

	/**
	 * Appends column names that are not yet in the view.
	 * 
	 * @param pColumnNames the column names
	 */
	public void addColumnNames(String... pColumnNames)
	{
		addColumnNames(columnNames.size(), pColumnNames);
	}

	/**
	 * Inserts column names that are not yet in the view at an index.
	 * 
	 * @param pIndex the index
	 * @param pColumnNames the column names
	 */
	public void addColumnNames(int pIndex, String... pColumnNames)
	{
		if (pColumnNames != null)
		{
			// An index below 0 or past the end appends, e.g. -1 on a view of three names inserts
			// at position 3.
			int iIndex = pIndex < 0 || pIndex > columnNames.size() ? columnNames.size() : pIndex;
			
			for (String sName : pColumnNames)
			{
				if (sName != null && !columnNames.contains(sName))
				{
					// Incrementing the index keeps the given order. Adding X, B, Y at 1 to [A, B,
					// C] gives [A, X, Y, B, C], since B is already there. A name repeated among
					// the arguments is added once.
					columnNames.add(iIndex++, sName);
				}
			}
		}
	}

	/**
	 * Removes a column name.
	 * 
	 * @param pColumnName the column name
	 */
	public void removeColumnName(String pColumnName)
	{
		columnNames.remove(pColumnName);
	}

	/**
	 * Removes the column name at a position.
	 * 
	 * @param pIndex the position
	 */
	public void removeColumnName(int pIndex)
	{
		// This overload removes by position and throws IndexOutOfBoundsException for a bad index,
		// while the String overload does nothing when the name is missing.
		columnNames.remove(pIndex);
	}

	/**
	 * Removes column names.
	 * 
	 * @param pColumnNames the column names
	 */
	public void removeColumnNames(String... pColumnNames)
	{
		if (pColumnNames != null)
		{
			// removeAll drops every occurrence of each given name; names not in the view are
			// ignored, and a null array changes nothing.
			columnNames.removeAll(Arrays.asList(pColumnNames));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return "ColumnView" + columnNames;
	}

}	// ColumnView
