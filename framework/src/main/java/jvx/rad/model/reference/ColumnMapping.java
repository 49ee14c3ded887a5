/*
 * Holds two parallel arrays of column names: position i of the local names pairs with position i
 * of the referenced names. Constructors and setters always store a private copy, and getters hand
 * out copies, so callers can't change a mapping through an array they passed in or got back. The
 * two lookup methods walk both arrays together and translate a name in either direction.
 */
package jvx.rad.model.reference;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Maps columns of a row to columns of a referenced row, pairwise by position.
 */
public class ColumnMapping implements Serializable, Cloneable
{
	/** the local column names. */
	private String[] columnNames;
	
	/** the referenced column names. */
	private String[] referencedColumnNames;

	/**
	 * Creates an empty mapping.
	 */
	public ColumnMapping()
	{
		// Both arguments are null, so the mapping starts with two empty arrays.
		this(null, null);
	}

	/**
	 * Creates a mapping of columns onto the same names.
	 * 
	 * @param pColumnNames the column names
	 */
	public ColumnMapping(String[] pColumnNames)
	{
		// Passing the same array twice maps each column onto its own name, e.g. {"ID"} maps ID to
		// ID.
		this(pColumnNames, pColumnNames);
	}

	/**
	 * Creates a mapping.
	 * 
	 * @param pColumnNames the local column names
	 * @param pReferencedColumnNames the referenced column names
	 */
	public ColumnMapping(String[] pColumnNames, String[] pReferencedColumnNames)
	{
		columnNames = pColumnNames == null ? new String[0] : pColumnNames.clone();
		// A null referenced array copies the local names, so a one-sided mapping becomes an
		// identity mapping. The setter instead turns null into an empty array.
		referencedColumnNames = pReferencedColumnNames == null ? columnNames.clone() : pReferencedColumnNames.clone();
	}

	/**
	 * Gets the local column names.
	 * 
	 * @return the column names
	 */
	public String[] getColumnNames()
	{
		return columnNames.clone();
	}

	/**
	 * Sets the local column names.
	 * 
	 * @param pColumnNames the column names
	 */
	public void setColumnNames(String[] pColumnNames)
	{
		columnNames = pColumnNames == null ? new String[0] : pColumnNames.clone();
	}

	/**
	 * Gets the referenced column names.
	 * 
	 * @return the referenced column names
	 */
	public String[] getReferencedColumnNames()
	{
		return referencedColumnNames.clone();
	}

	/**
	 * Sets the referenced column names.
	 * 
	 * @param pReferencedColumnNames the referenced column names
	 */
	public void setReferencedColumnNames(String[] pReferencedColumnNames)
	{
		referencedColumnNames = pReferencedColumnNames == null ? new String[0] : pReferencedColumnNames.clone();
	}

	/**
	 * Gets the local column that is mapped to a referenced column.
	 * 
	 * @param pReferencedColumnName the referenced column name
	 * @return the local column name, or <code>null</code>
	 */
	public String getColumnName(String pReferencedColumnName)
	{
		// Only the first min(lengths) positions are paired, and names beyond that in the longer
		// array are never found. With {"A","B"} -> {"X"}, looking up X gives A and looking up Y
		// gives null. When a name repeats, the first match wins.
		for (int i = 0; i < referencedColumnNames.length && i < columnNames.length; i++)
		{
			if (referencedColumnNames[i].equals(pReferencedColumnName))
			{
				return columnNames[i];
			}
		}
		
		return null;
	}

	/**
	 * Gets the referenced column that a local column is mapped to.
	 * 
	 * @param pColumnName the local column name
	 * @return the referenced column name, or <code>null</code>
	 */
	public String getReferencedColumnName(String pColumnName)
	{
		for (int i = 0; i < columnNames.length && i < referencedColumnNames.length; i++)
		{
			if (columnNames[i].equals(pColumnName))
			{
				return referencedColumnNames[i];
			}
		}
		
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object pObject)
	{
		if (pObject == null || pObject.getClass() != getClass())
		{
			return false;
		}
		
		ColumnMapping cm = (ColumnMapping)pObject;
		
		// Compares element by element in order, so the same pairs listed in another order are not
		// equal.
		return Arrays.equals(columnNames, cm.columnNames) && Arrays.equals(referencedColumnNames, cm.referencedColumnNames);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode()
	{
		return Arrays.hashCode(columnNames) * 31 + Arrays.hashCode(referencedColumnNames);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ColumnMapping clone()
	{
		try
		{
			// The copy shares both name arrays with this mapping. This holds because no method
			// writes into them in place; every setter replaces the whole array.
			return (ColumnMapping)super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return Arrays.toString(columnNames) + " -> " + Arrays.toString(referencedColumnNames);
	}

}	// ColumnMapping
