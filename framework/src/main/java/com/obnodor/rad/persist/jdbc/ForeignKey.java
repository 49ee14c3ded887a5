/*
 * Describes one foreign-key relation from a table's columns to another table. The referenced
 * table, catalog and schema are fixed by the constructor. The constraint name and both column
 * arrays are filled in later through setters and stay null until then. The arrays are stored and
 * returned as the same references, not copied.
 */
package com.obnodor.rad.persist.jdbc;

import java.util.Arrays;

/**
 * A <code>ForeignKey</code> links columns of a table (the FK columns) to the key columns of another table
 * (the PK table).
 */
public class ForeignKey
{
	/** the referenced table. */
	private Name pkTable;

	/** the catalog of the referenced table. */
	private Name pkCatalog;

	/** the schema of the referenced table. */
	private Name pkSchema;

	/** the constraint name. */
	private String fkName;

	/** the referencing columns. */
	private Name[] fkColumns;

	/** the referenced columns. */
	private Name[] pkColumns;

	/**
	 * Creates a <code>ForeignKey</code> to a table.
	 * 
	 * @param pPKTable the referenced table
	 * @param pPKCatalog the catalog of the referenced table, or <code>null</code>
	 * @param pPKSchema the schema of the referenced table, or <code>null</code>
	 */
	public ForeignKey(Name pPKTable, Name pPKCatalog, Name pPKSchema)
	{
		// There are no setters for these three, so the referenced table's location never changes
		// after construction; catalog and schema may be null.
		pkTable = pPKTable;
		pkCatalog = pPKCatalog;
		pkSchema = pPKSchema;
	}

	/**
	 * Gets the referenced table.
	 * 
	 * @return the table
	 */
	public Name getPKTable()
	{
		return pkTable;
	}

	/**
	 * Gets the catalog of the referenced table.
	 * 
	 * @return the catalog, or <code>null</code>
	 */
	public Name getPKCatalog()
	{
		return pkCatalog;
	}

	/**
	 * Gets the schema of the referenced table.
	 * 
	 * @return the schema, or <code>null</code>
	 */
	public Name getPKSchema()
	{
		return pkSchema;
	}

	/**
	 * Gets the constraint name.
	 * 
	 * @return the name
	 */
	public String getFKName()
	{
		return fkName;
	}

	/**
	 * Sets the constraint name.
	 * 
	 * @param pFKName the name
	 */
	public void setFKName(String pFKName)
	{
		fkName = pFKName;
	}

	/**
	 * Gets the referencing columns.
	 * 
	 * @return the columns
	 */
	public Name[] getFKColumns()
	{
		return fkColumns;
	}

	/**
	 * Sets the referencing columns.
	 * 
	 * @param pFKColumns the columns
	 */
	public void setFKColumns(Name[] pFKColumns)
	{
		// Only the reference is kept, so a later change to the caller's array shows through
		// getFKColumns.
		fkColumns = pFKColumns;
	}

	/**
	 * Gets the referenced columns.
	 * 
	 * @return the columns
	 */
	public Name[] getPKColumns()
	{
		return pkColumns;
	}

	/**
	 * Sets the referenced columns.
	 * 
	 * @param pPKColumns the columns
	 */
	public void setPKColumns(Name[] pPKColumns)
	{
		pkColumns = pPKColumns;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// With fkName FK_A, one column printing as ID and table T, this gives FK_A[ID] -> T[ID];
		// an unset name or array prints as null.
		return fkName + Arrays.toString(fkColumns) + " -> " + pkTable + Arrays.toString(pkColumns);
	}
}
