/*
 * Binds a MemDataBook to a server storage, calling it through RemoteDataSource.call with the
 * book's name as the storage object. open reads the storage meta data and appends the storage
 * columns that the book does not already define. It maps storage column positions to book
 * positions in storageColumnIndexes, which stays null when they are identical. It also takes the
 * filter, sort and write-back features from the meta data and attaches linked cell editors before
 * super.open, so the data source must be set and open and the name set first. fetchRows either
 * calls "fetch" or serves a page from a cached block, and every write clears that cache.
 * toBookValues and toStorageValues translate each row between the two column layouts.
 */
package com.obnodor.rad.model.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obnodor.rad.model.mem.DataRow;
import com.obnodor.rad.model.mem.MemDataBook;

import jvx.rad.genui.UIFactoryManager;
import jvx.rad.genui.celleditor.UILinkedCellEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.condition.OperatorCondition;
import jvx.rad.model.condition.Or;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.reference.StorageReferenceDefinition;
import jvx.rad.persist.ColumnMetaData;
import jvx.rad.persist.MetaData;

/**
 * The <code>RemoteDataBook</code> is a data book whose rows come from a storage on the server and go back
 * to it: its name is the name of the storage object, its {@link RemoteDataSource} carries the calls
 * (<code>getMetaData</code>, <code>fetch</code>, <code>insert</code>, <code>update</code>,
 * <code>delete</code>, <code>refetchRow</code>). The columns are those of the storage's meta data, after the
 * columns that the book defines itself before it opens (which stay in the client); filter and sort go to the
 * storage unless they are done in memory. A column that the storage links to another storage chooses its value
 * from that storage's rows (a linked cell editor, when a UI factory is set).
 */
public class RemoteDataBook extends MemDataBook
{
	/** whether changed rows are written to the storage. */
	private boolean writebackEnabled = true;

	/** whether the filter is applied in memory. */
	private boolean memFilter;

	/** whether sorting is done in memory. */
	private boolean memSort;

	/** the columns by which rows are fetched in blocks. */
	private String[] blockFetchColumnNames;

	/** the fetched blocks: values of the block columns to all rows of the block. */
	private Map<List<Object>, List<Object[]>> blocks = new HashMap<List<Object>, List<Object[]>>();

	/** the index in the book of each storage column, or <code>null</code> if the book has the storage's columns. */
	private int[] storageColumnIndexes;

	/**
	 * Creates a new <code>RemoteDataBook</code>. Set the data source and the name of the storage, then open it.
	 */
	public RemoteDataBook()
	{
	}

	/**
	 * Gets the remote data source.
	 * 
	 * @return the data source
	 * @throws ModelException if the book has no remote data source
	 */
	protected RemoteDataSource getRemoteDataSource() throws ModelException
	{
		IDataSource dataSource = getDataSource();

		// No source or a source of another type raises ModelException, so every storage call fails
		// until a RemoteDataSource is set.
		if (!(dataSource instanceof RemoteDataSource))
		{
			throw new ModelException("The DataBook '" + getName() + "' needs a RemoteDataSource!");
		}

		return (RemoteDataSource)dataSource;
	}

	/**
	 * Opens the book: without own row definition, the columns come from the meta data of the storage.
	 * 
	 * @throws ModelException if the data source is missing or closed, or the meta data can not be read
	 */
	@Override
	public void open() throws ModelException
	{
		// A second open is a no-op and keeps the mapping, flags and blocks.
		if (isOpen())
		{
			return;
		}

		RemoteDataSource dataSource = getRemoteDataSource();

		if (!dataSource.isOpen())
		{
			throw new ModelException("The data source of DataBook '" + getName() + "' is not open!");
		}

		if (getName() == null)
		{
			throw new ModelException("The DataBook has no name (the storage object)!");
		}

		MetaData metaData = dataSource.getMetaData(getName());

		IRowDefinition rowDefinition = getRowDefinition();

		List<ColumnDefinition> storageColumns = new ArrayList<ColumnDefinition>();

		// the columns of the book stay in the client, the storage's columns follow them in the book's own row definition
		for (ColumnMetaData column : metaData.getColumnMetaData())
		{
			// A column the book defines itself takes precedence; the storage's column of the same
			// name is not added again, but its values still map to that column by name below.
			if (!rowDefinition.containsColumnName(column.getName()))
			{
				ColumnDefinition columnDefinition = column.createColumnDefinition();

				rowDefinition.addColumnDefinition(columnDefinition);
				storageColumns.add(columnDefinition);
			}
		}

		// The storage's primary key is used only when the book defines none.
		if (rowDefinition.getPrimaryKeyColumnNames() == null && metaData.getPrimaryKeyColumnNames() != null)
		{
			rowDefinition.setPrimaryKeyColumnNames(metaData.getPrimaryKeyColumnNames());
		}

		String[] columnNames = metaData.getColumnNames();

		storageColumnIndexes = new int[columnNames.length];

		// Example: the book defines X and the storage has A, B, giving the book X, A, B and
		// indexes [1, 2]; 2 ≠ 3 columns, so the mapping is kept. If the book defines nothing, the
		// indexes are [0, 1], the counts match and rows pass through untranslated.
		boolean sameColumns = columnNames.length == rowDefinition.getColumnCount();

		for (int i = 0; i < columnNames.length; i++)
		{
			storageColumnIndexes[i] = rowDefinition.getColumnDefinitionIndex(columnNames[i]);

			sameColumns &= storageColumnIndexes[i] == i;
		}

		if (sameColumns)
		{
			storageColumnIndexes = null;
		}

		createLinkedCellEditors(metaData, storageColumns);

		// Missing features only switch memFilter and memSort on or write-back off; they never undo
		// a setting made before open.
		if (!metaData.isSupported(MetaData.Feature.Filter))
		{
			memFilter = true;
		}

		if (!metaData.isSupported(MetaData.Feature.Sort))
		{
			memSort = true;
		}

		if (!metaData.isSupported(MetaData.Feature.WriteBack))
		{
			writebackEnabled = false;
		}

		// Blocks fetched before a reopen are dropped so they are not reused.
		blocks.clear();

		super.open();
	}

	/**
	 * Closes the book and forgets fetched blocks.
	 */
	@Override
	public void close()
	{
		blocks.clear();

		super.close();
	}

	/**
	 * Reloads the rows from the storage.
	 * 
	 * @throws ModelException if fetching fails
	 */
	@Override
	public void reload() throws ModelException
	{
		// Without clearing, a reload would serve pages from blocks cached before it.
		blocks.clear();

		super.reload();
	}

	//****************************************************************
	// Settings
	//****************************************************************

	/**
	 * Tells whether changed rows are written to the storage.
	 * 
	 * @return <code>true</code> if written back
	 */
	public boolean isWritebackEnabled()
	{
		return writebackEnabled;
	}

	/**
	 * Sets whether changed rows are written to the storage; without, changes stay in the book.
	 * 
	 * @param pWritebackEnabled <code>true</code> to write back
	 */
	public void setWritebackEnabled(boolean pWritebackEnabled)
	{
		writebackEnabled = pWritebackEnabled;
	}

	/**
	 * Tells whether the filter is applied in memory.
	 * 
	 * @return <code>true</code> if filtered in memory
	 */
	public boolean isMemFilter()
	{
		return memFilter;
	}

	/**
	 * Sets whether the filter is applied in memory (to the rows fetched so far) instead of by the storage.
	 * 
	 * @param pMemFilter <code>true</code> to filter in memory
	 */
	public void setMemFilter(boolean pMemFilter)
	{
		memFilter = pMemFilter;
	}

	/**
	 * Tells whether sorting is done in memory.
	 * 
	 * @return <code>true</code> if sorted in memory
	 */
	public boolean isMemSort()
	{
		return memSort;
	}

	/**
	 * Sets whether sorting is done in memory instead of by the storage.
	 * 
	 * @param pMemSort <code>true</code> to sort in memory
	 */
	public void setMemSort(boolean pMemSort)
	{
		memSort = pMemSort;
	}

	/**
	 * Gets the columns by which rows are fetched in blocks.
	 * 
	 * @return the column names, or <code>null</code>
	 */
	public String[] getBlockFetchColumnNames()
	{
		return blockFetchColumnNames;
	}

	/**
	 * Sets the columns by which rows are fetched in blocks: when a fetch has equal conditions for all these
	 * columns, all rows with these values are fetched once and the pages (for example the nodes of a tree)
	 * are taken from the block in memory.
	 * 
	 * @param pColumnNames the column names, or <code>null</code> to fetch each page from the storage
	 */
	public void setBlockFetchColumnNames(String[] pColumnNames)
	{
		blockFetchColumnNames = pColumnNames;

		// The cached blocks are keyed by the old columns' values and no longer match.
		blocks.clear();
	}

	//****************************************************************
	// Storage hooks
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean hasStorage()
	{
		// Always true, so a sort in memory makes each page read all its rows before sorting.
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isFilterInMemory()
	{
		return memFilter;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isSortInMemory()
	{
		return memSort;
	}

	/**
	 * Fetches rows from the storage (or from a fetched block).
	 * 
	 * @param pFilter the condition, or <code>null</code>
	 * @param pSort the sort, or <code>null</code>
	 * @param pFromRow the first row
	 * @param pMinimumRowCount the number of rows, <code>-1</code> for all
	 * @return the rows; a <code>null</code> element marks the last row
	 * @throws ModelException if the call fails
	 */
	@Override
	protected List<Object[]> fetchRows(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws ModelException
	{
		// The block path is taken only when the filter gives a non-null equals value for every
		// block column; otherwise the storage fetches the page with paging.
		if (blockFetchColumnNames != null && blockFetchColumnNames.length > 0)
		{
			Object[] blockValues = getEqualsValues(pFilter, blockFetchColumnNames);

			if (blockValues != null)
			{
				return fetchFromBlock(blockValues, pFilter, pSort, pFromRow, pMinimumRowCount);
			}
		}

		// Integers are boxed so they travel as call parameters in this order: filter, sort, first
		// row, row count.
		return toRows(call("fetch", pFilter, pSort, Integer.valueOf(pFromRow), Integer.valueOf(pMinimumRowCount)));
	}

	/**
	 * Gets the rows of a page from the block of its block column values; the block is fetched once.
	 * 
	 * @param pBlockValues the values of the block columns
	 * @param pFilter the condition of the page
	 * @param pSort the sort, or <code>null</code>
	 * @param pFromRow the first row
	 * @param pMinimumRowCount the number of rows, <code>-1</code> for all
	 * @return the rows; a <code>null</code> element marks the last row
	 * @throws ModelException if the block can not be fetched
	 */
	private List<Object[]> fetchFromBlock(Object[] pBlockValues, ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws ModelException
	{
		// Arrays.asList compares by elements, so pages with the same block values find the same
		// entry.
		List<Object> key = Arrays.asList(pBlockValues);

		List<Object[]> block = blocks.get(key);

		if (block == null)
		{
			// The block is read once with only the block conditions, no sort, from row 0 for all
			// rows; end markers are dropped.
			ICondition[] conditions = new ICondition[blockFetchColumnNames.length];

			for (int i = 0; i < conditions.length; i++)
			{
				conditions[i] = new Equals(blockFetchColumnNames[i], pBlockValues[i]);
			}

			block = new ArrayList<Object[]>();

			for (Object[] row : toRows(call("fetch", new And(conditions), null, Integer.valueOf(0), Integer.valueOf(-1))))
			{
				if (row != null)
				{
					block.add(row);
				}
			}

			blocks.put(key, block);
		}

		IRowDefinition rowDefinition = getRowDefinition();

		List<Object[]> rows = new ArrayList<Object[]>();

		for (Object[] row : block)
		{
			// The full page filter is checked in memory against the block rows.
			if (pFilter == null || pFilter.isFulfilled(new ValuesRow(rowDefinition, row)))
			{
				// Cloned so changes the book makes to a row array do not alter the cached block.
				rows.add(row.clone());
			}
		}

		if (pSort != null && pSort.getColumns() != null)
		{
			Collections.sort(rows, createComparator(rowDefinition, pSort));
		}

		// Example: 25 rows, from 20, count 10 gives to = min(30, 25) = 25, so 5 rows plus the end
		// marker. The long sum avoids overflow for counts near Integer.MAX_VALUE.
		int from = Math.min(Math.max(0, pFromRow), rows.size());
		int to = pMinimumRowCount < 0 ? rows.size() : (int)Math.min((long)from + pMinimumRowCount, rows.size());

		List<Object[]> result = new ArrayList<Object[]>(rows.subList(from, to));

		// The end marker is added only when the slice reaches the last row, so the page marks
		// itself all fetched.
		if (to >= rows.size())
		{
			result.add(null);
		}

		return result;
	}

	/**
	 * Creates a comparator of rows for a sort.
	 * 
	 * @param pRowDefinition the row definition
	 * @param pSort the sort
	 * @return the comparator
	 */
	private static Comparator<Object[]> createComparator(IRowDefinition pRowDefinition, SortDefinition pSort)
	{
		String[] columns = pSort.getColumns();
		boolean[] ascending = pSort.isAscending();

		int[] indexes = new int[columns.length];

		for (int i = 0; i < columns.length; i++)
		{
			// An unknown column gives index -1, which the comparator skips.
			indexes[i] = pRowDefinition.getColumnDefinitionIndex(columns[i]);
		}

		return (pFirst, pSecond) ->
		{
			for (int i = 0; i < indexes.length; i++)
			{
				if (indexes[i] >= 0)
				{
					int result = compareValues(pFirst[indexes[i]], pSecond[indexes[i]]);

					if (result != 0)
					{
						// A shorter ascending array reuses its last flag, and a null or empty one
						// means ascending; e.g. columns A, B, C with [false] sort all three
						// descending.
						boolean asc = ascending == null || ascending.length == 0 || ascending[Math.min(i, ascending.length - 1)];

						return asc ? result : -result;
					}
				}
			}

			return 0;
		};
	}

	/**
	 * Compares two values; <code>null</code> comes first.
	 * 
	 * @param pFirst the first value
	 * @param pSecond the second value
	 * @return the comparison
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	private static int compareValues(Object pFirst, Object pSecond)
	{
		// Nulls come first; Comparable values of the same class use compareTo, other pairs compare
		// their strings, so Integer 10 before Long 9 ("10" < "9").
		if (pFirst == pSecond)
		{
			return 0;
		}
		if (pFirst == null)
		{
			return -1;
		}
		if (pSecond == null)
		{
			return 1;
		}
		if (pFirst instanceof Comparable && pFirst.getClass().isInstance(pSecond))
		{
			return ((Comparable)pFirst).compareTo(pSecond);
		}

		return pFirst.toString().compareTo(pSecond.toString());
	}

	/**
	 * Gets the values of equal conditions on columns from a condition (directly or inside <code>And</code>).
	 * 
	 * @param pCondition the condition
	 * @param pColumnNames the columns
	 * @return the values, or <code>null</code> if a column has no equal condition with a value
	 */
	private static Object[] getEqualsValues(ICondition pCondition, String[] pColumnNames)
	{
		// Only non-null equals values are collected, and a later equals on the same column
		// overwrites an earlier one.
		Map<String, Object> values = new HashMap<String, Object>();

		collectEqualsValues(pCondition, values);

		Object[] result = new Object[pColumnNames.length];

		for (int i = 0; i < pColumnNames.length; i++)
		{
			result[i] = values.get(pColumnNames[i]);

			// A column with no value makes the whole result null, so the block path is not taken.
			if (result[i] == null)
			{
				return null;
			}
		}

		return result;
	}

	/**
	 * Collects the values of equal conditions.
	 * 
	 * @param pCondition the condition
	 * @param pValues gets column name to value
	 */
	private static void collectEqualsValues(ICondition pCondition, Map<String, Object> pValues)
	{
		if (pCondition instanceof Equals)
		{
			Equals equals = (Equals)pCondition;

			if (equals.getValue() != null)
			{
				pValues.put(equals.getColumnName(), equals.getValue());
			}
		}
		else if (pCondition instanceof OperatorCondition && !(pCondition instanceof Or))
		{
			ICondition[] conditions = ((OperatorCondition)pCondition).getConditions();

			if (conditions != null)
			{
				for (ICondition condition : conditions)
				{
					collectEqualsValues(condition, pValues);
				}
			}
		}
	}

	/**
	 * Inserts the row in the storage, when write back is enabled.
	 * 
	 * @param pNewValues the values
	 * @return the stored values, or <code>null</code> without write back
	 * @throws ModelException if the call fails
	 */
	@Override
	protected Object[] executeInsert(Object[] pNewValues) throws ModelException
	{
		// Without write-back nothing is sent and the block cache is kept.
		if (!writebackEnabled)
		{
			return null;
		}

		// Cleared before the call so cached blocks cannot hide the new row.
		blocks.clear();

		// Wrapping in Object[] makes the values one parameter instead of spreading them over the
		// varargs; the stored storage values are merged over pNewValues, which keeps the
		// client-only columns.
		return toBookValues((Object[])call("insert", new Object[] {toStorageValues(pNewValues)}), pNewValues);
	}

	/**
	 * Updates the row in the storage, when write back is enabled.
	 * 
	 * @param pOldValues the values before the change
	 * @param pNewValues the new values
	 * @return the stored values, or <code>null</code> without write back
	 * @throws ModelException if the call fails
	 */
	@Override
	protected Object[] executeUpdate(Object[] pOldValues, Object[] pNewValues) throws ModelException
	{
		if (!writebackEnabled)
		{
			return null;
		}

		blocks.clear();

		// The stored result is merged over pNewValues, so client-only columns keep their new
		// values.
		return toBookValues((Object[])call("update", toStorageValues(pOldValues), toStorageValues(pNewValues)), pNewValues);
	}

	/**
	 * Deletes the row in the storage, when write back is enabled.
	 * 
	 * @param pOldValues the values of the row
	 * @throws ModelException if the call fails
	 */
	@Override
	protected void executeDelete(Object[] pOldValues) throws ModelException
	{
		// The check runs even without write-back.
		if (pOldValues == null)
		{
			throw new ModelException("A deleted row needs its values!");
		}

		if (writebackEnabled)
		{
			blocks.clear();

			// The values are wrapped again so the array travels as one parameter.
			call("delete", new Object[] {toStorageValues(pOldValues)});
		}
	}

	/**
	 * Fetches the current values of a row from the storage before it is changed.
	 * 
	 * @param pValues the values of the row
	 * @return the current values
	 * @throws ModelException if the call fails or the row no longer exists
	 */
	@Override
	protected Object[] executeLockAndRefetch(Object[] pValues) throws ModelException
	{
		// This runs even when write-back is disabled; a null result from the storage becomes an
		// exception.
		Object[] current = toBookValues((Object[])call("refetchRow", new Object[] {toStorageValues(pValues)}), pValues);

		if (current == null)
		{
			throw new ModelException("The row no longer exists in '" + getName() + "'!");
		}

		return current;
	}

	/**
	 * Calls a method of the storage.
	 * 
	 * @param pMethodName the method
	 * @param pParameters the parameters
	 * @return the result
	 * @throws ModelException if the call fails
	 */
	private Object call(String pMethodName, Object... pParameters) throws ModelException
	{
		return getRemoteDataSource().call(getName(), pMethodName, pParameters);
	}

	/**
	 * Converts a fetch result into rows of the book.
	 * 
	 * @param pResult the result (a list or an array of rows)
	 * @return the rows
	 */
	@SuppressWarnings("unchecked")
	private List<Object[]> toRows(Object pResult)
	{
		List<Object[]> rows;

		if (pResult == null)
		{
			// A null result becomes a list holding only the end marker, so the page stops
			// fetching.
			return Collections.singletonList(null);
		}
		else if (pResult instanceof List)
		{
			rows = (List<Object[]>)pResult;
		}
		else if (pResult instanceof Object[][])
		{
			rows = Arrays.asList((Object[][])pResult);
		}
		else
		{
			// Results other than a list or a two-dimensional array are rejected.
			throw new IllegalArgumentException("Unexpected fetch result: " + pResult.getClass().getName());
		}

		if (storageColumnIndexes == null)
		{
			// Without a mapping, the result list is returned as it came.
			return rows;
		}

		List<Object[]> bookRows = new ArrayList<Object[]>(rows.size());

		for (Object[] row : rows)
		{
			// A null end marker passes through toBookValues as null and keeps marking the end.
			bookRows.add(toBookValues(row, null));
		}

		return bookRows;
	}

	/**
	 * Converts values of the storage's columns into values of the book's columns.
	 * 
	 * @param pStorageValues the values of the storage's columns, or <code>null</code>
	 * @param pBookValues the book's values for the columns that stay in the client, or <code>null</code>
	 * @return the values of the book's columns, or <code>null</code>
	 */
	private Object[] toBookValues(Object[] pStorageValues, Object[] pBookValues)
	{
		if (storageColumnIndexes == null || pStorageValues == null)
		{
			return pStorageValues;
		}

		// Example: book X, A, B with indexes [1, 2], storage [a, b] and book values [x, oldA,
		// oldB] give [x, a, b].
		Object[] values = pBookValues == null ? new Object[getRowDefinition().getColumnCount()] 
		                                      : Arrays.copyOf(pBookValues, getRowDefinition().getColumnCount());

		// The bound on both lengths tolerates storage arrays shorter than the mapping.
		for (int i = 0; i < storageColumnIndexes.length && i < pStorageValues.length; i++)
		{
			values[storageColumnIndexes[i]] = pStorageValues[i];
		}

		return values;
	}

	/**
	 * Converts values of the book's columns into values of the storage's columns.
	 * 
	 * @param pBookValues the values of the book's columns, or <code>null</code>
	 * @return the values of the storage's columns, or <code>null</code>
	 */
	private Object[] toStorageValues(Object[] pBookValues)
	{
		if (storageColumnIndexes == null || pBookValues == null)
		{
			return pBookValues;
		}

		Object[] values = new Object[storageColumnIndexes.length];

		for (int i = 0; i < values.length; i++)
		{
			// A mapped index past the book array's length yields null.
			values[i] = storageColumnIndexes[i] < pBookValues.length ? pBookValues[storageColumnIndexes[i]] : null;
		}

		return values;
	}

	/**
	 * Gives the storage's columns that are linked to another storage a linked cell editor, that chooses from
	 * the rows of that storage. A storage name that starts with <code>.</code> is relative to the name of this
	 * book (e.g. <code>.subStorages.domain</code>). Without UI factory, the columns get no editor.
	 * 
	 * @param pMetaData the meta data of the storage
	 * @param pStorageColumns the columns of the book that the storage defines
	 * @throws ModelException if the editor can't be created
	 */
	private void createLinkedCellEditors(MetaData pMetaData, List<ColumnDefinition> pStorageColumns) throws ModelException
	{
		if (UIFactoryManager.getFactory() == null)
		{
			return;
		}

		// Keyed by reference, so columns with the same reference share one editor and one link
		// book within this open.
		Map<StorageReferenceDefinition, UILinkedCellEditor> editors = new HashMap<StorageReferenceDefinition, UILinkedCellEditor>();

		for (ColumnDefinition column : pStorageColumns)
		{
			StorageReferenceDefinition reference = pMetaData.getColumnMetaData(column.getName()).getLinkReference();

			if (reference != null)
			{
				UILinkedCellEditor editor = editors.get(reference);

				if (editor == null)
				{
					String storage = reference.getReferencedStorage();

					// The link book shares this book's data source; it is not opened here.
					RemoteDataBook linkBook = new RemoteDataBook();
					linkBook.setDataSource(getDataSource());
					// Example: for a book named "base", ".subStorages.domain" becomes
					// "base.subStorages.domain".
					linkBook.setName(storage.startsWith(".") ? getName() + storage : storage);

					editor = new UILinkedCellEditor(new ReferenceDefinition(reference.getColumnNames(), linkBook, reference.getReferencedColumnNames()));

					editors.put(reference, editor);
				}

				column.getDataType().setCellEditor(editor);
			}
		}
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * A row of fetched values, to check a condition.
	 */
	private static final class ValuesRow extends DataRow
	{
		/**
		 * Creates a row.
		 * 
		 * @param pRowDefinition the row definition
		 * @param pValues the values
		 */
		private ValuesRow(IRowDefinition pRowDefinition, Object[] pValues)
		{
			// Wraps raw fetched values so a condition can be checked without creating a row of the
			// book.
			super(pRowDefinition, pValues);
		}
	}
}
