package jvx.rad.model;

/**
 * Holds data books that share one storage connection and one write back isolation level.
 */
public interface IDataSource
{
	/**
	 * Opens the data source.
	 * 
	 * @throws ModelException if opening fails
	 */
	public void open() throws ModelException;

	/**
	 * Closes the data source.
	 */
	public void close();

	/**
	 * Gets whether the data source is open.
	 * 
	 * @return <code>true</code> if open
	 */
	public boolean isOpen();

	/**
	 * Adds a data book (called by the data book when it gets this data source).
	 * 
	 * @param pDataBook the data book
	 */
	public void addDataBook(IDataBook pDataBook);

	/**
	 * Removes a data book.
	 * 
	 * @param pDataBook the data book
	 */
	public void removeDataBook(IDataBook pDataBook);

	/**
	 * Gets the data books.
	 * 
	 * @return the data books
	 */
	public IDataBook[] getDataBooks();

	/**
	 * Gets the write back isolation level of the data books that set none.
	 * 
	 * @return the level
	 */
	public IDataBook.WriteBackIsolationLevel getWritebackIsolationLevel();

	/**
	 * Sets the write back isolation level of the data books that set none.
	 * 
	 * @param pLevel the level
	 */
	public void setWritebackIsolationLevel(IDataBook.WriteBackIsolationLevel pLevel);

	/**
	 * Stores the changes of all data books.
	 * 
	 * @throws ModelException if storing fails
	 */
	public void saveAllDataBooks() throws ModelException;

	/**
	 * Drops the changes of all data books.
	 * 
	 * @throws ModelException if restoring fails
	 */
	public void restoreAllDataBooks() throws ModelException;

	/**
	 * Reloads all data books.
	 * 
	 * @throws ModelException if reloading fails
	 */
	public void reloadAllDataBooks() throws ModelException;

}	// IDataSource
