/*
 * Keeps the rows of one page of a MemDataBook in two lists. The `rows` list holds every row read
 * from the storage or inserted. The `view` list holds the visible subset, and the indexes of
 * getDataRow, searchNext and indexOf refer to it. Rows are pulled lazily through fetchTo, which
 * asks the book's fetchPageRows for a block starting at fetchedCount, creates each row through the
 * book and adds it to the view only if the book calls it visible. The book then changes the page
 * through insertRow, hideRow, removeRow, rebuildView and sortView, and setKey swaps the key,
 * master copy and condition while keeping the fetched rows.
 */
package com.obnodor.rad.model.mem;

import java.util.ArrayList;
import java.util.List;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.ICondition;

/**
 * The rows of a {@link MemDataBook} that belong to one master row (or to the root). The page holds all its rows,
 * and the visible rows (without deleted rows, filtered and sorted in memory) that the row indexes refer to. Rows are
 * fetched from the book's storage block by block when they are needed.
 */
public class MemDataPage implements jvx.rad.model.IDataPage
{
	/** the data book. */
	private MemDataBook dataBook;
	
	/** the key of the page in the book. */
	private Object key;
	
	/** a copy of the master row, or <code>null</code>. */
	private IDataRow masterDataRow;
	
	/** the condition that selects the rows of this page from the storage. */
	private ICondition masterCondition;
	
	/** all rows, including the deleted ones. */
	private List<ChangeableDataRow> rows = new ArrayList<ChangeableDataRow>();
	
	/** the visible rows. */
	private List<ChangeableDataRow> view = new ArrayList<ChangeableDataRow>();
	
	/** the count of rows read from the storage. */
	private int fetchedCount = 0;
	
	/** whether all rows are read from the storage. */
	private boolean allFetched;

	/**
	 * Creates a page.
	 * 
	 * @param pDataBook the data book
	 * @param pKey the key of the page in the book
	 * @param pMasterDataRow a copy of the master row, or <code>null</code>
	 * @param pMasterCondition the condition that selects the rows of this page from the storage
	 * @param pAllFetched <code>true</code> if the page has no rows in the storage (e.g. its master row is new)
	 */
	protected MemDataPage(MemDataBook pDataBook, Object pKey, IDataRow pMasterDataRow, ICondition pMasterCondition, boolean pAllFetched)
	{
		// When pAllFetched is true, fetchTo returns at once, so a page of a new master row never
		// asks the book for rows.
		dataBook = pDataBook;
		key = pKey;
		masterDataRow = pMasterDataRow;
		masterCondition = pMasterCondition;
		allFetched = pAllFetched;
	}

	/**
	 * {@inheritDoc}
	 */
	public MemDataBook getDataBook()
	{
		return dataBook;
	}

	/**
	 * Gets the key of the page in the book.
	 * 
	 * @return the key
	 */
	Object getKey()
	{
		return key;
	}

	/**
	 * Sets the key of the page (when its master row got stored).
	 * 
	 * @param pKey the key
	 * @param pMasterDataRow the new master row copy
	 * @param pMasterCondition the new condition
	 */
	void setKey(Object pKey, IDataRow pMasterDataRow, ICondition pMasterCondition)
	{
		// Only the identity and the condition change; rows, view and fetchedCount stay, so rows
		// fetched under the old key remain in the page.
		key = pKey;
		masterDataRow = pMasterDataRow;
		masterCondition = pMasterCondition;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getMasterDataRow()
	{
		return masterDataRow;
	}

	/**
	 * Gets the condition that selects the rows of this page from the storage.
	 * 
	 * @return the condition, or <code>null</code> for all rows
	 */
	public ICondition getMasterCondition()
	{
		return masterCondition;
	}

	/**
	 * {@inheritDoc}
	 */
	public ChangeableDataRow getDataRow(int pDataRowIndex) throws ModelException
	{
		// A negative index yields null without reading anything.
		if (pDataRowIndex < 0)
		{
			return null;
		}
		
		// fetchTo reads only while the index is not yet visible, so null here means the index lies
		// past the last visible row once everything has been read.
		fetchTo(pDataRowIndex);
		
		return pDataRowIndex < view.size() ? view.get(pDataRowIndex) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() throws ModelException
	{
		// Only the first call on an empty page reads, one read-ahead block; later calls return the
		// count seen so far, not the storage total. With a read-ahead count of 0 this becomes
		// fetchTo(-1) and reads all rows.
		if (fetchedCount == 0 && !allFetched)
		{
			fetchTo(dataBook.getReadAheadRowCount() - 1);
		}
		
		return view.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public void fetchAll() throws ModelException
	{
		fetchTo(-1);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAllFetched()
	{
		return allFetched;
	}

	/**
	 * {@inheritDoc}
	 */
	public int searchNext(ICondition pCondition) throws ModelException
	{
		return searchNext(pCondition, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public int searchNext(ICondition pCondition, int pRowNum) throws ModelException
	{
		// Negative starts are clamped to 0; each getDataRow call may read further blocks, so the
		// search keeps fetching until a match or the end. A null condition matches the first row.
		for (int i = Math.max(0, pRowNum); ; i++)
		{
			ChangeableDataRow row = getDataRow(i);
			
			if (row == null)
			{
				return -1;
			}
			
			if (pCondition == null || pCondition.isFulfilled(row))
			{
				return i;
			}
		}
	}

	/**
	 * Searches the last row that fulfils a condition.
	 * 
	 * @param pCondition the condition
	 * @return the row index, or -1
	 * @throws ModelException if fetching fails
	 */
	public int searchPrevious(ICondition pCondition) throws ModelException
	{
		// The last row is only known once everything is read, so the backward search needs all
		// rows first.
		fetchAll();
		
		for (int i = view.size() - 1; i >= 0; i--)
		{
			if (pCondition == null || pCondition.isFulfilled(view.get(i)))
			{
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Fetches rows until the index is visible or all rows are fetched. With sorting in memory all rows are fetched.
	 * 
	 * @param pIndex the needed row index, -1 for all rows
	 * @throws ModelException if fetching fails
	 */
	void fetchTo(int pIndex) throws ModelException
	{
		if (allFetched)
		{
			return;
		}
		
		// A sort in memory is only right over the complete set, so while it applies every call
		// reads all remaining rows.
		boolean bSortAll = dataBook.getSort() != null && dataBook.isSortInMemory() && dataBook.hasStorage();
		
		// Rows that are not visible never enter the view, so one block can add fewer visible rows
		// than requested; the loop keeps reading until the index is visible or the storage is
		// exhausted.
		while (!allFetched && (pIndex < 0 || bSortAll || view.size() <= pIndex))
		{
			// Example: index 149, 100 visible rows, read-ahead 100 gives max(50, 100) = 100 rows
			// requested; -1 asks for all.
			int iNeeded = pIndex < 0 || bSortAll ? -1 : Math.max(pIndex + 1 - view.size(), dataBook.getReadAheadRowCount());
			
			// The offset counts every fetched row, visible or not, so the storage position does
			// not depend on the filter.
			List<Object[]> result = dataBook.fetchPageRows(this, fetchedCount, iNeeded);
			
			// An empty or null result ends fetching; without this the loop would repeat the same
			// request forever.
			if (result == null || result.isEmpty())
			{
				allFetched = true;
			}
			else
			{
				for (Object[] values : result)
				{
					// A null element marks the end of the storage; rows before it in the same
					// result are still added.
					if (values == null)
					{
						allFetched = true;
					}
					else
					{
						ChangeableDataRow row = dataBook.createRow(this, values);
						
						fetchedCount++;
						rows.add(row);
						
						// Rows that are not visible stay in `rows`, so rebuildView can show them
						// when the filter changes.
						if (dataBook.isVisible(row))
						{
							view.add(row);
						}
					}
				}
			}
		}
		
		// The rows were appended in storage order, so the view is rebuilt to filter and sort the
		// complete set.
		if (bSortAll)
		{
			rebuildView();
		}
	}

	/**
	 * Gets the index of a visible row.
	 * 
	 * @param pRow the row
	 * @return the index, or -1
	 */
	public int indexOf(IDataRow pRow)
	{
		// Compares by identity, not equals, and only over rows already fetched; it never triggers
		// a fetch.
		for (int i = 0; i < view.size(); i++)
		{
			if (view.get(i) == pRow)
			{
				return i;
			}
		}
		
		return -1;
	}

	/**
	 * Gets the visible row at an index without fetching.
	 * 
	 * @param pIndex the index
	 * @return the row, or <code>null</code>
	 */
	ChangeableDataRow getVisibleRow(int pIndex)
	{
		return pIndex >= 0 && pIndex < view.size() ? view.get(pIndex) : null;
	}

	/**
	 * Gets the count of fetched visible rows, without fetching.
	 * 
	 * @return the count
	 */
	int getVisibleCount()
	{
		return view.size();
	}

	/**
	 * Gets all rows of the page, including deleted and filtered ones.
	 * 
	 * @return a copy of the row list
	 */
	List<ChangeableDataRow> getAllRows()
	{
		// A copy, so callers can iterate while the page adds or removes rows.
		return new ArrayList<ChangeableDataRow>(rows);
	}

	/**
	 * Gets whether a row of the page has a pending change.
	 * 
	 * @return <code>true</code> if there are changes
	 */
	boolean hasChanges()
	{
		for (ChangeableDataRow row : rows)
		{
			if (row.isChanged())
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Adds a new row at a visible index.
	 * 
	 * @param pIndex the index
	 * @param pRow the row
	 */
	void insertRow(int pIndex, ChangeableDataRow pRow)
	{
		// Clamps into 0..view.size(); e.g. -3 becomes 0, and 50 with 10 visible rows appends at
		// 10.
		int index = Math.max(0, Math.min(pIndex, view.size()));
		
		if (index < view.size())
		{
			// The new row goes into `rows` just before the visible row it displaces, so a later
			// rebuildView keeps the same order; if that row is missing from `rows`, indexOf gives
			// -1 and the row lands at 0.
			rows.add(Math.max(0, rows.indexOf(view.get(index))), pRow);
		}
		else
		{
			rows.add(pRow);
		}
		
		view.add(index, pRow);
	}

	/**
	 * Hides a row from the visible rows (a deleted row).
	 * 
	 * @param pRow the row
	 */
	void hideRow(ChangeableDataRow pRow)
	{
		// The row stays in `rows`, so its pending change still counts in hasChanges and
		// getAllRows.
		view.remove(pRow);
	}

	/**
	 * Removes a row from the page.
	 * 
	 * @param pRow the row
	 */
	void removeRow(ChangeableDataRow pRow)
	{
		// Unlike hideRow, this drops the row from both lists and detaches it from the page.
		view.remove(pRow);
		rows.remove(pRow);
		pRow.setDataPage(null);
	}

	/**
	 * Builds the visible rows again from all rows: without deleted rows, filtered and sorted in memory.
	 */
	void rebuildView()
	{
		// The view is built in a new list from `rows` order and then swapped in, so rows hidden
		// earlier reappear if the book now calls them visible.
		List<ChangeableDataRow> newView = new ArrayList<ChangeableDataRow>();
		
		for (ChangeableDataRow row : rows)
		{
			if (dataBook.isVisible(row))
			{
				newView.add(row);
			}
		}
		
		dataBook.sortRows(newView);
		
		view = newView;
	}

	/**
	 * Sorts the visible rows in memory.
	 */
	void sortView()
	{
		// Sorts the current view in place without filtering again, so hidden rows stay hidden.
		dataBook.sortRows(view);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// Shows visible/all row counts, plus "more" while rows remain unread.
		return "MemDataPage[" + key + ", " + view.size() + "/" + rows.size() + " rows" + (allFetched ? "" : ", more") + "]";
	}

}	// MemDataPage
