package jvx.rad.persist;

import java.util.List;

import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.ICondition;

/**
 * The <code>IStorage</code> is a server side table of rows: it describes its columns with {@link MetaData},
 * hands out rows as <code>Object[]</code> in the column order of the meta data, and writes changed rows
 * back.
 */
public interface IStorage
{
	/**
	 * Gets the description of the columns and keys of this storage.
	 * 
	 * @return the meta data
	 * @throws DataSourceException if the meta data can not be read
	 */
	public MetaData getMetaData() throws DataSourceException;

	/**
	 * Gets the number of rows that a fetch with the given filter would return.
	 * 
	 * @param pFilter the filter, or <code>null</code> for all rows
	 * @return the estimated row count
	 * @throws DataSourceException if the count fails
	 */
	public int getEstimatedRowCount(ICondition pFilter) throws DataSourceException;

	/**
	 * Fetches rows. The returned list ends with a <code>null</code> element when no more rows follow.
	 * 
	 * @param pFilter the filter, or <code>null</code> for all rows
	 * @param pSort the sort order, or <code>null</code>
	 * @param pFromRow the index of the first row to fetch
	 * @param pMinimumRowCount the minimum number of rows to fetch, <code>-1</code> for all rows
	 * @return the rows
	 * @throws DataSourceException if the fetch fails
	 */
	public List<Object[]> fetch(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws DataSourceException;

	/**
	 * Reads a row again, found by its primary key values.
	 * 
	 * @param pDataRow the row with at least the primary key values
	 * @return the current row, or <code>null</code> if it no longer exists
	 * @throws DataSourceException if the fetch fails
	 */
	public Object[] refetchRow(Object[] pDataRow) throws DataSourceException;

	/**
	 * Inserts a new row.
	 * 
	 * @param pDataRow the values of the new row
	 * @return the inserted row, as the storage holds it now
	 * @throws DataSourceException if the insert fails
	 */
	public Object[] insert(Object[] pDataRow) throws DataSourceException;

	/**
	 * Updates a row.
	 * 
	 * @param pOldDataRow the row as it was fetched (finds the row by its primary key)
	 * @param pNewDataRow the new values
	 * @return the updated row, as the storage holds it now
	 * @throws DataSourceException if the update fails
	 */
	public Object[] update(Object[] pOldDataRow, Object[] pNewDataRow) throws DataSourceException;

	/**
	 * Deletes a row.
	 * 
	 * @param pDeleteDataRow the row to delete (found by its primary key)
	 * @throws DataSourceException if the delete fails
	 */
	public void delete(Object[] pDeleteDataRow) throws DataSourceException;
}
