/*
 * Carries one change of a data row: the row, the names of the changed columns and the row before
 * the change, all fixed at construction.
 */
package jvx.rad.model.event;

import jvx.rad.model.IDataRow;

/**
 * Tells which values of a data row changed, and what the row was before.
 */
public class DataRowEvent
{
	/** the changed row. */
	private IDataRow changedDataRow;
	
	/** the changed column names. */
	private String[] changedColumnNames;
	
	/** the row before the change. */
	private IDataRow originalDataRow;

	/**
	 * Creates an event.
	 * 
	 * @param pChangedDataRow the changed row
	 * @param pChangedColumnNames the changed column names
	 * @param pOriginalDataRow the row before the change
	 */
	public DataRowEvent(IDataRow pChangedDataRow, String[] pChangedColumnNames, IDataRow pOriginalDataRow)
	{
		changedDataRow = pChangedDataRow;
		// A null name list becomes an empty array, so the getter and isChangedColumnName never
		// meet a null array.
		changedColumnNames = pChangedColumnNames == null ? new String[0] : pChangedColumnNames;
		originalDataRow = pOriginalDataRow;
	}

	/**
	 * Gets the changed row.
	 * 
	 * @return the row
	 */
	public IDataRow getChangedDataRow()
	{
		return changedDataRow;
	}

	/**
	 * Gets the changed column names.
	 * 
	 * @return the column names
	 */
	public String[] getChangedColumnNames()
	{
		// A copy is returned, so a listener cannot change the names that other listeners see.
		return changedColumnNames.clone();
	}

	/**
	 * Gets the row before the change.
	 * 
	 * @return the original row
	 */
	public IDataRow getOriginalDataRow()
	{
		return originalDataRow;
	}

	/**
	 * Gets whether a column is among the changed ones.
	 * 
	 * @param pColumnName the column name
	 * @return <code>true</code> if the column changed
	 */
	public boolean isChangedColumnName(String pColumnName)
	{
		for (String name : changedColumnNames)
		{
			// Names are compared exactly, with case, in a linear scan, and an empty list always
			// gives false.
			if (name.equals(pColumnName))
			{
				return true;
			}
		}
		
		return false;
	}

}	// DataRowEvent
