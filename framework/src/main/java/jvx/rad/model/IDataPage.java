package jvx.rad.model;

import jvx.rad.model.condition.ICondition;

/**
 * The rows of a data book that belong to one master row (or to the root, without master).
 */
public interface IDataPage
{
	/**
	 * Gets the data book.
	 * 
	 * @return the data book
	 */
	public IDataBook getDataBook();

	/**
	 * Gets the master row of this page.
	 * 
	 * @return the master row, or <code>null</code> without master
	 * @throws ModelException if the master row can not be read
	 */
	public IDataRow getMasterDataRow() throws ModelException;

	/**
	 * Gets a row, fetching it if needed.
	 * 
	 * @param pDataRowIndex the row index
	 * @return the row, or <code>null</code> if there is no such row
	 * @throws ModelException if fetching fails
	 */
	public IChangeableDataRow getDataRow(int pDataRowIndex) throws ModelException;

	/**
	 * Gets the count of fetched rows (the first block is fetched if needed).
	 * 
	 * @return the row count
	 * @throws ModelException if fetching fails
	 */
	public int getRowCount() throws ModelException;

	/**
	 * Fetches all rows.
	 * 
	 * @throws ModelException if fetching fails
	 */
	public void fetchAll() throws ModelException;

	/**
	 * Gets whether all rows are fetched.
	 * 
	 * @return <code>true</code> if all rows are fetched
	 * @throws ModelException if the state can not be read
	 */
	public boolean isAllFetched() throws ModelException;

	/**
	 * Searches the first row that fulfils a condition.
	 * 
	 * @param pCondition the condition
	 * @return the row index, or -1
	 * @throws ModelException if fetching fails
	 */
	public int searchNext(ICondition pCondition) throws ModelException;

	/**
	 * Searches the next row from an index that fulfils a condition.
	 * 
	 * @param pCondition the condition
	 * @param pRowNum the first row index to check
	 * @return the row index, or -1
	 * @throws ModelException if fetching fails
	 */
	public int searchNext(ICondition pCondition, int pRowNum) throws ModelException;

}	// IDataPage
