package jvx.rad.model;

/**
 * A row of a data page that can be changed: it knows its state (inserting, updating, deleting) and its values before
 * the change.
 */
public interface IChangeableDataRow extends IDataRow
{
	/**
	 * Gets the row as it was before the pending change.
	 * 
	 * @return the original row
	 * @throws ModelException if the row can not be made
	 */
	public IDataRow getOriginalDataRow() throws ModelException;

	/**
	 * Gets the page of the row.
	 * 
	 * @return the data page
	 * @throws ModelException if the page can not be made
	 */
	public IDataPage getDataPage() throws ModelException;

	/**
	 * Gets the index of the row in its page.
	 * 
	 * @return the row index, or -1
	 */
	public int getRowIndex();

	/**
	 * Gets whether the row is inserted but not stored.
	 * 
	 * @return <code>true</code> if inserting
	 */
	public boolean isInserting();

	/**
	 * Gets whether the row is changed but not stored.
	 * 
	 * @return <code>true</code> if updating
	 */
	public boolean isUpdating();

	/**
	 * Gets whether the row is deleted but not removed from the storage.
	 * 
	 * @return <code>true</code> if deleting
	 */
	public boolean isDeleting();

	/**
	 * Gets whether the row has a pending change.
	 * 
	 * @return <code>true</code> if inserting, updating or deleting
	 */
	public boolean isChanged();

}	// IChangeableDataRow
