/*
 * Declares the contract of a data book, which is at once a set of rows, the row selected among
 * them and the page of rows belonging to the current master row or tree path. Structure comes
 * first: name, data source, row definition and master or root reference are declared to throw
 * while the book is open, so they are set before open loads it. Selection, editing, filtering,
 * sorting and searching then work on the current page. Edits stay pending until saved, either on
 * leaving a row or all at once, depending on the write back isolation level. The only code is the
 * default iterator, which walks the current page by index through getDataRow.
 */
package jvx.rad.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

import jvx.rad.model.condition.ICondition;
import jvx.rad.model.event.DataBookHandler;
import jvx.rad.model.event.IReadOnlyChecker;
import jvx.rad.model.reference.ReferenceDefinition;

/**
 * A set of rows with one selected row. The book itself is the selected row: reading and writing values works on it.
 * A book can be the detail of a master book (one page of rows per master row) or self-joined (a tree of pages).
 * Changes are kept until they are saved (see {@link WriteBackIsolationLevel}).
 * The book is also its current data page: the page of the selected master row (or tree path).
 * Iterating a book goes over the rows of its current page, in order, fetching them as needed.
 */
public interface IDataBook extends IChangeableDataRow, IDataPage, Iterable<IChangeableDataRow>
{
	/**
	 * Which row is selected after the rows changed (open, reload, filter, master change).
	 */
	public enum SelectionMode
	{
		/** The first row is selected. */
		FIRST_ROW,
		/** No row is selected. */
		DESELECTED,
		/** The previously selected row stays selected; if it is gone, the first row. */
		CURRENT_ROW,
		/** The previously selected row stays selected; if it is gone, no row. */
		CURRENT_ROW_DESELECTED,
		/** Like CURRENT_ROW_DESELECTED; a new filter deselects. */
		CURRENT_ROW_DESELECTED_SETFILTER
	}
	
	/**
	 * When changes are written back to the storage.
	 */
	public enum WriteBackIsolationLevel
	{
		/** A changed row is stored when another row gets selected. */
		DATA_ROW,
		/** Changes are stored when all rows (or the data source) are saved. */
		DATASOURCE
	}

	/**
	 * Gets the name.
	 * 
	 * @return the name
	 */
	public String getName();

	/**
	 * Sets the name.
	 * 
	 * @param pName the name
	 * @throws ModelException if the book is open
	 */
	public void setName(String pName) throws ModelException;

	/**
	 * Gets the data source.
	 * 
	 * @return the data source
	 */
	public IDataSource getDataSource();

	/**
	 * Sets the data source.
	 * 
	 * @param pDataSource the data source
	 * @throws ModelException if the book is open
	 */
	public void setDataSource(IDataSource pDataSource) throws ModelException;

	/**
	 * Sets the row definition.
	 * 
	 * @param pRowDefinition the row definition
	 * @throws ModelException if the book is open
	 */
	public void setRowDefinition(IRowDefinition pRowDefinition) throws ModelException;

	/**
	 * Opens the book.
	 * 
	 * @throws ModelException if opening fails
	 */
	public void open() throws ModelException;

	/**
	 * Closes the book; its rows are dropped.
	 */
	public void close();

	/**
	 * Gets whether the book is open.
	 * 
	 * @return <code>true</code> if open
	 */
	public boolean isOpen();

	/**
	 * Gets whether the rows differ from the storage and have to be reloaded.
	 * 
	 * @return <code>true</code> if out of sync
	 */
	public boolean isOutOfSync();

	/**
	 * Gets the reference to the master book.
	 * 
	 * @return the master reference, or <code>null</code>
	 */
	public ReferenceDefinition getMasterReference();

	/**
	 * Sets the reference to the master book (a reference to this book makes it self-joined).
	 * 
	 * @param pMasterReference the master reference
	 * @throws ModelException if the book is open
	 */
	public void setMasterReference(ReferenceDefinition pMasterReference) throws ModelException;

	/**
	 * Gets the reference of the root page of a self-joined book to its master book.
	 * 
	 * @return the root reference, or <code>null</code>
	 */
	public ReferenceDefinition getRootReference();

	/**
	 * Sets the reference of the root page of a self-joined book to its master book.
	 * 
	 * @param pRootReference the root reference
	 * @throws ModelException if the book is open
	 */
	public void setRootReference(ReferenceDefinition pRootReference) throws ModelException;

	/**
	 * Gets whether the master reference points to this book.
	 * 
	 * @return <code>true</code> if self-joined
	 */
	public boolean isSelfJoined();

	/**
	 * Gets the path of the current page of a self-joined book.
	 * 
	 * @return the tree path
	 */
	public TreePath getTreePath();

	/**
	 * Sets the path of the current page of a self-joined book; no row is selected on that page.
	 * 
	 * @param pTreePath the tree path
	 * @throws ModelException if the path does not exist
	 */
	public void setTreePath(TreePath pTreePath) throws ModelException;

	/**
	 * Gets the master row of the current page.
	 * 
	 * @return the master row, or <code>null</code>
	 * @throws ModelException if the master row can not be read
	 */
	public IDataRow getMasterDataRow() throws ModelException;

	/**
	 * Gets the current page.
	 * 
	 * @return the page
	 * @throws ModelException if the page can not be made
	 */
	public IDataPage getDataPage() throws ModelException;

	/**
	 * Gets the page of a master row (for a self-joined book: the child page of a row of this book).
	 * 
	 * @param pMasterDataRow the master row
	 * @return the page
	 * @throws ModelException if the page can not be made
	 */
	public IDataPage getDataPage(IDataRow pMasterDataRow) throws ModelException;

	/**
	 * Gets the page of a self-joined book at a tree path.
	 * 
	 * @param pTreePath the tree path
	 * @return the page
	 * @throws ModelException if the path does not exist
	 */
	public IDataPage getDataPage(TreePath pTreePath) throws ModelException;

	/**
	 * Gets the root page of a self-joined book for a row of its root master book.
	 * 
	 * @param pRootDataRow the row of the root master book
	 * @return the root page
	 * @throws ModelException if the page can not be made
	 */
	public IDataPage getDataPageWithRootRow(IDataRow pRootDataRow) throws ModelException;

	/**
	 * Gets a row of the current page.
	 * 
	 * @param pDataRowIndex the row index
	 * @return the row, or <code>null</code>
	 * @throws ModelException if fetching fails
	 */
	public IChangeableDataRow getDataRow(int pDataRowIndex) throws ModelException;

	/**
	 * Gets the count of rows of the current page.
	 * 
	 * @return the row count
	 * @throws ModelException if fetching fails
	 */
	public int getRowCount() throws ModelException;

	/**
	 * Fetches all rows of the current page.
	 * 
	 * @throws ModelException if fetching fails
	 */
	public void fetchAll() throws ModelException;

	/**
	 * Gets the selected row index.
	 * 
	 * @return the index, or -1
	 */
	public int getSelectedRow();

	/**
	 * Selects a row; a changed row is saved first with the level DATA_ROW.
	 * 
	 * @param pDataRowIndex the row index, -1 to deselect
	 * @throws ModelException if the row does not exist or saving fails
	 */
	public void setSelectedRow(int pDataRowIndex) throws ModelException;

	/**
	 * Gets the selected row index within its data page (the same as {@link #getSelectedRow()}).
	 * 
	 * @return the index, or -1
	 */
	public int getSelectedDataPageRow();

	/**
	 * Gets the selected column.
	 * 
	 * @return the column name, or <code>null</code>
	 */
	public String getSelectedColumn();

	/**
	 * Selects a column.
	 * 
	 * @param pColumnName the column name
	 * @throws ModelException if the column does not exist
	 */
	public void setSelectedColumn(String pColumnName) throws ModelException;

	/**
	 * Gets the selection mode.
	 * 
	 * @return the selection mode
	 */
	public SelectionMode getSelectionMode();

	/**
	 * Sets the selection mode.
	 * 
	 * @param pSelectionMode the selection mode
	 */
	public void setSelectionMode(SelectionMode pSelectionMode);

	/**
	 * Gets the write back isolation level: the set one, else that of the data source, else DATA_ROW.
	 * 
	 * @return the level
	 */
	public WriteBackIsolationLevel getWritebackIsolationLevel();

	/**
	 * Sets the write back isolation level.
	 * 
	 * @param pLevel the level, <code>null</code> for that of the data source
	 */
	public void setWritebackIsolationLevel(WriteBackIsolationLevel pLevel);

	/**
	 * Inserts a new row next to the selected row and selects it.
	 * 
	 * @param pBeforeRow <code>true</code> to insert before the selected row, <code>false</code> after it
	 * @return the index of the new row
	 * @throws ModelException if inserting is not allowed
	 */
	public int insert(boolean pBeforeRow) throws ModelException;

	/**
	 * Marks the selected row as updating.
	 * 
	 * @throws ModelException if updating is not allowed
	 */
	public void update() throws ModelException;

	/**
	 * Deletes the selected row.
	 * 
	 * @throws ModelException if deleting is not allowed
	 */
	public void delete() throws ModelException;

	/**
	 * Deletes all rows of the current page.
	 * 
	 * @throws ModelException if deleting is not allowed
	 */
	public void deleteAllRows() throws ModelException;

	/**
	 * Drops the changes of the selected row.
	 * 
	 * @throws ModelException if restoring fails
	 */
	public void restoreSelectedRow() throws ModelException;

	/**
	 * Drops the changes of all rows.
	 * 
	 * @throws ModelException if restoring fails
	 */
	public void restoreAllRows() throws ModelException;

	/**
	 * Stores the changes of the selected row.
	 * 
	 * @throws ModelException if storing fails
	 */
	public void saveSelectedRow() throws ModelException;

	/**
	 * Stores the changes of all rows.
	 * 
	 * @throws ModelException if storing fails
	 */
	public void saveAllRows() throws ModelException;

	/**
	 * Gets whether any row has a pending change.
	 * 
	 * @return <code>true</code> if there are changes
	 * @throws ModelException if the state can not be read
	 */
	public boolean hasChanges() throws ModelException;

	/**
	 * Drops the rows and fetches them again.
	 * 
	 * @throws ModelException if fetching fails
	 */
	public void reload() throws ModelException;

	/**
	 * Gets the filter.
	 * 
	 * @return the filter, or <code>null</code>
	 */
	public ICondition getFilter();

	/**
	 * Sets the filter.
	 * 
	 * @param pFilter the filter, or <code>null</code>
	 * @throws ModelException if filtering fails
	 */
	public void setFilter(ICondition pFilter) throws ModelException;

	/**
	 * Gets the sort order.
	 * 
	 * @return the sort, or <code>null</code>
	 */
	public SortDefinition getSort();

	/**
	 * Sets the sort order.
	 * 
	 * @param pSort the sort, or <code>null</code>
	 * @throws ModelException if sorting fails
	 */
	public void setSort(SortDefinition pSort) throws ModelException;

	/**
	 * Searches the first row of the current page that fulfils a condition.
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

	/**
	 * Searches the last row of the current page that fulfils a condition.
	 * 
	 * @param pCondition the condition
	 * @return the row index, or -1
	 * @throws ModelException if fetching fails
	 */
	public int searchPrevious(ICondition pCondition) throws ModelException;

	/**
	 * Gets whether the book is read only.
	 * 
	 * @return <code>true</code> if read only
	 */
	public boolean isReadOnly();

	/**
	 * Sets whether the book is read only; changes are saved first.
	 * 
	 * @param pReadOnly <code>true</code> if read only
	 * @throws ModelException if saving fails
	 */
	public void setReadOnly(boolean pReadOnly) throws ModelException;

	/**
	 * Gets whether inserting is enabled.
	 * 
	 * @return <code>true</code> if enabled
	 */
	public boolean isInsertEnabled();

	/**
	 * Sets whether inserting is enabled.
	 * 
	 * @param pInsertEnabled <code>true</code> if enabled
	 */
	public void setInsertEnabled(boolean pInsertEnabled);

	/**
	 * Gets whether updating is enabled.
	 * 
	 * @return <code>true</code> if enabled
	 */
	public boolean isUpdateEnabled();

	/**
	 * Sets whether updating is enabled.
	 * 
	 * @param pUpdateEnabled <code>true</code> if enabled
	 */
	public void setUpdateEnabled(boolean pUpdateEnabled);

	/**
	 * Gets whether deleting is enabled.
	 * 
	 * @return <code>true</code> if enabled
	 */
	public boolean isDeleteEnabled();

	/**
	 * Sets whether deleting is enabled.
	 * 
	 * @param pDeleteEnabled <code>true</code> if enabled
	 */
	public void setDeleteEnabled(boolean pDeleteEnabled);

	/**
	 * Gets whether a row can be inserted now (open, not read only, insert enabled, master row selected).
	 * 
	 * @return <code>true</code> if allowed
	 * @throws ModelException if the state can not be read
	 */
	public boolean isInsertAllowed() throws ModelException;

	/**
	 * Gets whether the selected row can be changed now.
	 * 
	 * @return <code>true</code> if allowed
	 * @throws ModelException if the state can not be read
	 */
	public boolean isUpdateAllowed() throws ModelException;

	/**
	 * Gets whether the selected row can be deleted now.
	 * 
	 * @return <code>true</code> if allowed
	 * @throws ModelException if the state can not be read
	 */
	public boolean isDeleteAllowed() throws ModelException;

	/**
	 * Gets whether the detail rows are deleted with their master row.
	 * 
	 * @return <code>true</code> if deleted with the master
	 */
	public boolean isDeleteCascade();

	/**
	 * Gets the checker of read only cells.
	 * 
	 * @return the checker, or <code>null</code>
	 */
	public IReadOnlyChecker getReadOnlyChecker();

	/**
	 * Gets whether an additional (summary) row is shown.
	 * 
	 * @return <code>true</code> if shown
	 */
	public boolean isAdditionalDataRowVisible();

	/**
	 * Sets whether an additional (summary) row is shown.
	 * 
	 * @param pVisible <code>true</code> if shown
	 */
	public void setAdditionalDataRowVisible(boolean pVisible);

	/**
	 * Gets the additional row of this book: a row with the columns of the book, that is not stored
	 * with the other rows and holds the values shown in the additional row.
	 * 
	 * @return the additional row
	 * @throws ModelException if the row can not be created
	 */
	public IDataRow getAdditionalDataRow() throws ModelException;

	/**
	 * Gets the detail books.
	 * 
	 * @return the detail books
	 */
	public IDataBook[] getDetailDataBooks();

	/**
	 * Registers a detail book (called by the detail when it gets its master reference).
	 * 
	 * @param pDataBook the detail book
	 */
	public void addDetailDataBook(IDataBook pDataBook);

	/**
	 * Removes a detail book.
	 * 
	 * @param pDataBook the detail book
	 */
	public void removeDetailDataBook(IDataBook pDataBook);

	/**
	 * Gets the topmost master book.
	 * 
	 * @return the root book, this book without master
	 */
	public IDataBook getRootDataBook();

	/**
	 * Gets whether events are dispatched.
	 * 
	 * @return <code>true</code> if enabled
	 */
	public boolean isDispatchEventsEnabled();

	/**
	 * Sets whether events are dispatched (and controls repainted).
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setDispatchEventsEnabled(boolean pEnabled);

	/**
	 * Gets the handler of the event before another row is selected.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeRowSelected();

	/**
	 * Gets the handler of the event after another row was selected.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterRowSelected();

	/**
	 * Gets the handler of the event before a row is inserted.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeInserting();

	/**
	 * Gets the handler of the event after a row was inserted.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterInserting();

	/**
	 * Gets the handler of the event after an inserted row was stored.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterInserted();

	/**
	 * Gets the handler of the event after a row was marked updating.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterUpdating();

	/**
	 * Gets the handler of the event after a changed row was stored.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterUpdated();

	/**
	 * Gets the handler of the event before a row is deleted.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeDeleting();

	/**
	 * Gets the handler of the event after a row was deleted.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterDeleting();

	/**
	 * Gets the handler of the event before a deleted row is removed from the storage.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeDeleted();

	/**
	 * Gets the handler of the event after a deleted row was removed from the storage.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterDeleted();

	/**
	 * Gets the handler of the event before the changes of a row are dropped.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeRestore();

	/**
	 * Gets the handler of the event after the changes of a row were dropped.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterRestore();

	/**
	 * Gets the handler of the event before the rows are reloaded.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeReload();

	/**
	 * Gets the handler of the event after the rows were reloaded.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterReload();

	/**
	 * Gets the handler of the event after another column was selected.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterColumnSelected();

	/**
	 * Gets the handler of the event after the sort order changed.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventAfterSortChanged();

	/**
	 * Gets the handler of the event after the book was opened.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventOpened();

	/**
	 * Gets the handler of the event after the book was closed.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventClosed();

	/**
	 * Gets an iterator over the rows of the current page, from the first to the last row. Rows are
	 * fetched as the iteration reaches them; a failing fetch is thrown as unchecked exception.
	 * The selection of the book does not change.
	 * 
	 * @return the iterator over the rows
	 */
	public default Iterator<IChangeableDataRow> iterator()
	{
		// Each call returns a fresh iterator with its own index and lookahead row, so several
		// loops over the same book can run side by side without affecting each other. Since the
		// book is Iterable, a for-each loop written over the book itself uses this iterator.
		return new Iterator<IChangeableDataRow>()
		{
			/** The index of the next row. */
			private int index = 0;

			/** The next row, or <code>null</code> if not read yet or at the end. */
			private IChangeableDataRow next;

			/**
			 * {@inheritDoc}
			 */
			public boolean hasNext()
			{
				// The lookahead row is read once and kept, so calling hasNext repeatedly before
				// next does not fetch again. While it is null, every hasNext asks the book again,
				// so after the end a row that was appended later is still found on the next call.
				if (next == null)
				{
					try
					{
						// getDataRow reads the book's current page, so if the page changes during
						// the loop the remaining indexes are read from the new page. The iterator
						// keeps no snapshot and does not ask for the row count first. If inserting
						// or deleting shifts the indexes of later rows, the loop may see a row
						// twice or skip one.
						next = getDataRow(index);
					}
					catch (ModelException me)
					{
						// Iterator methods cannot throw the checked ModelException, so it travels
						// as the cause of a RuntimeException and callers read it with getCause.
						// Neither the index nor the lookahead changes, so the same row is asked
						// for again on the next hasNext.
						throw new RuntimeException(me);
					}
				}

				// The end of the page is recognised only by getDataRow returning null for an index
				// past the last row. A page of two rows gives row 0, row 1, then null for index 2,
				// and hasNext returns false.
				return next != null;
			}

			/**
			 * {@inheritDoc}
			 */
			public IChangeableDataRow next()
			{
				// Going through hasNext lets next work without a preceding hasNext call, fetching
				// the row itself when none is cached.
				if (!hasNext())
				{
					// Thrown once the page is exhausted, as the Iterator contract requires,
					// instead of returning null.
					throw new NoSuchElementException();
				}

				IChangeableDataRow row = next;

				// Clearing the lookahead makes the following hasNext fetch the row at the new
				// index instead of returning the same row twice.
				next = null;
				// The index moves only here, after a row was handed out, so it always names the
				// row the next hasNext will fetch: after two calls of next it is 2.
				index++;

				// remove is not overridden, so the default of Iterator applies and throws
				// UnsupportedOperationException; rows are removed through the book's delete
				// methods.
				return row;
			}
		};
	}

}	// IDataBook
