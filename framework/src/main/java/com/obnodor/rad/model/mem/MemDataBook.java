/*
 * Keeps the rows of a data book in memory, split into pages that are keyed by a kind and by the
 * master (or parent) key values, or by the identity of a master row not yet stored. The current
 * page is found lazily by getCurrentPage from the master reference, the root reference and the
 * tree path. getPage makes and caches each page together with the condition that fetchPageRows
 * later hands, along with filter and sort, to the fetchRows hook. Edits mark a page row as
 * inserting, updating or deleting, and storeRow passes it through the execute hooks while
 * storingRow makes it the row the book shows. The shared state is currentPage plus selectedRow:
 * most operations clear them, let getRowAfterChange pick a row by the selection mode, then notify
 * the details, fire the after events and repaint. Stored and removed master rows re-key or drop
 * the detail pages through masterRowStored and masterRowRemoved.
 */
package com.obnodor.rad.model.mem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IDataSource;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;
import jvx.rad.model.RowDefinition;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.TreePath;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.event.DataBookEvent;
import jvx.rad.model.event.DataBookEvent.ChangedType;
import jvx.rad.model.event.DataBookHandler;
import jvx.rad.model.event.IReadOnlyChecker;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.util.EventHandler;
import jvx.rad.util.ExceptionHandler;

/**
 * A data book that holds its rows in memory. Rows are kept in pages: one page per master row for a detail book, one
 * page per parent row for a self-joined book, one page otherwise. The book fires before/after events to its
 * listeners and tells its controls to repaint.
 * <p>
 * A subclass that works with a storage (e.g. a remote data book) overrides the <b>hooks</b>:
 * {@link #hasStorage()}, {@link #fetchRows(ICondition, SortDefinition, int, int)}, {@link #executeInsert(Object[])},
 * {@link #executeUpdate(Object[], Object[])}, {@link #executeDelete(Object[])},
 * {@link #executeLockAndRefetch(Object[])}, {@link #isFilterInMemory()}, {@link #isSortInMemory()} and
 * {@link #getReadAheadRowCount()}. All value arrays of the hooks are in the column order of the row definition
 * ({@link IRowDefinition#getColumnNames()}).
 */
public class MemDataBook extends DataRow implements IDataBook
{
	/**
	 * Calculates values of a row (e.g. shown columns that are made from other columns). It is called for each row that
	 * is fetched or changed; the values it sets do not mark the row changed.
	 */
	public interface IRowCalculator
	{
		/**
		 * Calculates values of a row.
		 * 
		 * @param pDataBook the data book
		 * @param pDataPage the page of the row
		 * @param pDataRow the row
		 * @throws Throwable if the calculation fails
		 */
		public void calculateRow(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow) throws Throwable;
	}
	
	/** the page kind without master. */
	private static final String KIND_ROOT = "ROOT";
	/** the page kind of a detail book's master row. */
	private static final String KIND_MASTER = "MASTER";
	/** the page kind of a self-joined book's parent row. */
	private static final String KIND_CHILD = "CHILD";
	/** the page kind of a self-joined book's root level. */
	private static final String KIND_TREEROOT = "TREEROOT";
	/** the page kind when the master has no selected row. */
	private static final String KIND_NOMASTER = "NOMASTER";
	
	/** the name. */
	private String name;
	
	/** the data source. */
	private IDataSource dataSource;
	
	/** whether the book is open. */
	private boolean open = false;
	
	/** the pages by key. */
	private Map<PageKey, MemDataPage> pages = new LinkedHashMap<PageKey, MemDataPage>();
	
	/** the current page, <code>null</code> if it has to be found again. */
	private MemDataPage currentPage;
	
	/** the selected row index in the current page. */
	private int selectedRow = -1;
	
	/** the row that is read while it is stored (not selected). */
	private ChangeableDataRow storingRow;
	
	/** the row that is calculated. */
	private ChangeableDataRow calculatingRow;
	
	/** the selected column. */
	private String selectedColumn;
	
	/** the master reference. */
	private ReferenceDefinition masterReference;
	
	/** the root reference of a self-joined book. */
	private ReferenceDefinition rootReference;
	
	/** the tree path of a self-joined book. */
	private TreePath treePath = TreePath.EMPTY;
	
	/** the detail books. */
	private List<IDataBook> detailDataBooks = new ArrayList<IDataBook>();
	
	/** the filter. */
	private ICondition filter;
	
	/** the sort. */
	private SortDefinition sort;
	
	/** the selection mode. */
	private SelectionMode selectionMode = SelectionMode.FIRST_ROW;
	
	/** the write back isolation level, <code>null</code> for that of the data source. */
	private WriteBackIsolationLevel writebackIsolationLevel;
	
	/** read only. */
	private boolean readOnly = false;
	
	/** inserting enabled. */
	private boolean insertEnabled = true;
	
	/** updating enabled. */
	private boolean updateEnabled = true;
	
	/** deleting enabled. */
	private boolean deleteEnabled = true;
	
	/** details are deleted with their master row. */
	private boolean deleteCascade = false;
	
	/** events are dispatched. */
	private boolean dispatchEventsEnabled = true;
	
	/** the after row selected event is dispatched even if the same row is selected again. */
	private boolean alwaysDispatchAfterRowSelectedEvent = false;
	
	/** a saved row is sorted to its place. */
	private boolean sortDataRowOnSave = true;
	
	/** a row is locked and fetched again before it is changed. */
	private boolean lockAndRefetchEnabled = false;
	
	/** an additional row is shown. */
	private boolean additionalDataRowVisible = false;
	
	/** the additional row, created on first use. */
	private IDataRow additionalDataRow;
	
	/** the read only checker. */
	private IReadOnlyChecker readOnlyChecker;
	
	/** the row calculator. */
	private IRowCalculator rowCalculator;
	
	/** the event handlers. */
	private Map<ChangedType, DataBookHandler> handlers = new EnumMap<ChangedType, DataBookHandler>(ChangedType.class);

	/**
	 * Creates a book with an empty row definition.
	 */
	public MemDataBook()
	{
		// Delegates to the other constructor, which turns the null into an empty row definition.
		this(null);
	}

	/**
	 * Creates a book with a row definition.
	 * 
	 * @param pRowDefinition the row definition, <code>null</code> for an empty one
	 */
	public MemDataBook(IRowDefinition pRowDefinition)
	{
		// The book is itself a row that starts with an empty value array; getValue and setValues
		// below read and write the current page row instead of this array.
		super(pRowDefinition == null ? new RowDefinition() : pRowDefinition, new Object[0]);
	}

	//****************************************************************
	// Hooks for subclasses with a storage
	//****************************************************************
	
	/**
	 * Hook: tells whether the rows come from a storage. A subclass with a storage returns <code>true</code>; then
	 * {@link #reload()} drops the pages and fetches them again through {@link #fetchRows}, and filter and sort go to
	 * the storage unless {@link #isFilterInMemory()}/{@link #isSortInMemory()} say otherwise. Without storage (this
	 * class), the rows live only in memory and are never dropped except by {@link #close()}.
	 * 
	 * @return <code>false</code>: the rows live in memory only
	 */
	protected boolean hasStorage()
	{
		// Returning false means reload, setFilter, setSort and masterChanged keep the cached pages
		// and only rebuild their views, and getPage passes true as the last argument of every new
		// page.
		return false;
	}

	/**
	 * Hook: fetches rows of a page from the storage. A subclass returns the rows that fulfil the condition (the
	 * master condition of the page and, when filtering is not done in memory, the filter), sorted by the sort (null
	 * when sorting is done in memory), starting with row <code>pFromRow</code>; at least
	 * <code>pMinimumRowCount</code> rows if there are that many (-1 = all rows). A <code>null</code> element at the end
	 * of the list (or an empty list) tells that there are no more rows. Each row holds the values in the column order
	 * of the row definition.
	 * 
	 * @param pFilter the condition, or <code>null</code> for all rows
	 * @param pSort the sort, or <code>null</code>
	 * @param pFromRow the index of the first row to fetch
	 * @param pMinimumRowCount the count of rows needed at least, -1 for all
	 * @return the rows; this class has no storage and returns a list that only marks the end
	 * @throws ModelException if fetching fails
	 */
	protected List<Object[]> fetchRows(ICondition pFilter, SortDefinition pSort, int pFromRow, int pMinimumRowCount) throws ModelException
	{
		// By the contract above, the single null element marks the end at once, so this class gets
		// no rows from fetching.
		return Collections.singletonList(null);
	}

	/**
	 * Hook: writes an inserted row to the storage. A subclass inserts the values and returns the stored values
	 * (e.g. with generated keys), or <code>null</code> to keep the values as they are.
	 * 
	 * @param pNewValues the values of the row
	 * @return the stored values; this class returns <code>null</code> (the row stays in memory as it is)
	 * @throws ModelException if inserting fails
	 */
	protected Object[] executeInsert(Object[] pNewValues) throws ModelException
	{
		// A null result makes storeRow keep the row's values and only clear its changes and
		// calculate it again.
		return null;
	}

	/**
	 * Hook: writes a changed row to the storage. A subclass updates the row identified by the old values and returns
	 * the stored values, or <code>null</code> to keep the values as they are.
	 * 
	 * @param pOldValues the values before the change
	 * @param pNewValues the values after the change
	 * @return the stored values; this class returns <code>null</code> (the row stays in memory as it is)
	 * @throws ModelException if updating fails
	 */
	protected Object[] executeUpdate(Object[] pOldValues, Object[] pNewValues) throws ModelException
	{
		// As with executeInsert, null leaves the row's values to storeRow as they are.
		return null;
	}

	/**
	 * Hook: removes a deleted row from the storage. A subclass deletes the row identified by the values. This class
	 * only removes the row from its page, which the caller does after this hook.
	 * 
	 * @param pOldValues the values of the row before any change
	 * @throws ModelException if deleting fails
	 */
	protected void executeDelete(Object[] pOldValues) throws ModelException
	{
		// storeRow passes getOriginalValues here; when this throws, storeRow leaves the row in its
		// page, still marked deleting, and its finally block restores storingRow.
		if (pOldValues == null)
		{
			throw new ModelException("A deleted row needs its values!");
		}
	}

	/**
	 * Hook: locks a row in the storage and fetches its current values before it gets changed (only when
	 * {@link #setLockAndRefetchEnabled(boolean)} is on). A subclass returns the current values, or <code>null</code>
	 * to keep the values.
	 * 
	 * @param pValues the values of the row
	 * @return the current values; this class has no storage and returns <code>null</code>
	 * @throws ModelException if locking fails
	 */
	protected Object[] executeLockAndRefetch(Object[] pValues) throws ModelException
	{
		// With null, update marks the row updating with the values it already has.
		return null;
	}

	/**
	 * Hook: tells whether the filter is applied in memory. A subclass with a storage returns <code>false</code> to
	 * send the filter to the storage with {@link #fetchRows}.
	 * 
	 * @return <code>true</code>
	 */
	protected boolean isFilterInMemory()
	{
		return true;
	}

	/**
	 * Hook: tells whether sorting is done in memory. A subclass with a storage returns <code>false</code> to send
	 * the sort to the storage with {@link #fetchRows}.
	 * 
	 * @return <code>true</code>
	 */
	protected boolean isSortInMemory()
	{
		return true;
	}

	/**
	 * Hook: the count of rows fetched at least per call of {@link #fetchRows}.
	 * 
	 * @return 100
	 */
	protected int getReadAheadRowCount()
	{
		return 100;
	}

	//****************************************************************
	// Name, data source, row definition, open and close
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Sets the name (for a book with a storage, the name of the storage).
	 * 
	 * @param pName the name
	 * @throws ModelException if the name can not be set
	 */
	public void setName(String pName) throws ModelException
	{
		name = pName;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataSource getDataSource()
	{
		return dataSource;
	}

	/**
	 * Sets the data source; the book adds itself to it.
	 * 
	 * @param pDataSource the data source
	 * @throws ModelException if the book is open
	 */
	public void setDataSource(IDataSource pDataSource) throws ModelException
	{
		// The check runs before the old data source is touched, so a failing call changes nothing.
		if (open)
		{
			throw new ModelException("The data source of an open DataBook can't be changed!");
		}
		
		// Unregisters only from a different old source, so setting the same source again keeps its
		// registration.
		if (dataSource != null && dataSource != pDataSource)
		{
			dataSource.removeDataBook(this);
		}
		
		dataSource = pDataSource;
		
		// Adding only when the source does not list the book yet keeps it from being registered
		// twice.
		if (dataSource != null && !Arrays.asList(dataSource.getDataBooks()).contains(this))
		{
			dataSource.addDataBook(this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRowDefinition(IRowDefinition pRowDefinition) throws ModelException
	{
		if (open)
		{
			throw new ModelException("The row definition of an open DataBook can't be changed!");
		}
		
		// A null definition becomes an empty one, so this setter never leaves the row definition
		// null for adaptValues, sortRows, findRow and createNewRowValues.
		rowDefinition = pRowDefinition == null ? new RowDefinition() : pRowDefinition;
	}

	/**
	 * Opens the book and selects a row as the selection mode says. A subclass that gets its row definition from a
	 * storage sets it ({@link #setRowDefinition(IRowDefinition)}) and then calls <code>super.open()</code>.
	 * 
	 * @throws ModelException if opening fails
	 */
	public void open() throws ModelException
	{
		if (open)
		{
			// A second open is silent: no pages are dropped and no OPENED event fires.
			return;
		}
		
		// Checked before any registration, so a failing open leaves no trace in the row definition
		// or the master.
		if (masterReference != null && masterReference.getReferencedDataBook() == null)
		{
			throw new ModelException("The master reference of DataBook '" + name + "' has no master DataBook!");
		}
		
		// Paired with removeDataBook in close.
		rowDefinition.addDataBook(this);
		
		if (masterReference != null && !isSelfJoined())
		{
			// A self-joined book references itself, so it is not added as its own detail;
			// addDetailDataBook would refuse that anyway.
			masterReference.getReferencedDataBook().addDetailDataBook(this);
		}
		if (masterReference != null)
		{
			// setConnected here and setUnconnected in close bracket the time the book is open.
			masterReference.setConnected();
		}
		if (rootReference != null && rootReference.getReferencedDataBook() != null && rootReference.getReferencedDataBook() != this)
		{
			// Registering with the root master makes that book call masterChanged here when its
			// selection changes, which sends a self-joined tree back to its root level.
			rootReference.getReferencedDataBook().addDetailDataBook(this);
		}
		
		// Set before getCurrentPage, whose checkOpen would otherwise fail.
		open = true;
		
		// A reopened book forgets its old pages and tree path and starts on the root level with
		// nothing selected.
		pages.clear();
		currentPage = null;
		treePath = TreePath.EMPTY;
		selectedRow = -1;
		
		try
		{
			// With no previous row, FIRST_ROW and CURRENT_ROW select row 0 when the page has rows,
			// and every other mode selects -1.
			selectedRow = getRowAfterChange(getCurrentPage(), null, null, false);
		}
		catch (ModelException me)
		{
			// a book whose first rows can't be fetched stays closed
			close();
			
			// close has already fired CLOSED and told the details before the failure is thrown on
			// to the caller.
			throw me;
		}
		
		// OPENED comes before the details are told, so their masterChanged sees this book open
		// with its first row selected.
		fireEvent(ChangedType.OPENED, null);
		notifyDetails(false);
		notifyRepaintControls();
	}

	/**
	 * Closes the book; all rows (and their changes) are dropped.
	 */
	public void close()
	{
		if (!open)
		{
			return;
		}
		
		// Cleared first, so a CLOSED listener that asks for rows gets the not-open exception, and
		// details find no master row.
		open = false;
		
		pages.clear();
		currentPage = null;
		selectedRow = -1;
		treePath = TreePath.EMPTY;
		
		// Undoes the registration made by open.
		rowDefinition.removeDataBook(this);
		
		if (masterReference != null)
		{
			masterReference.setUnconnected();
		}
		
		// close declares no exception, so listener and detail failures are handed to
		// ExceptionHandler.raise instead of being thrown here.
		try
		{
			fireEvent(ChangedType.CLOSED, null);
			// Each MemDataBook detail runs masterChanged; currentRowOf sees this book closed and
			// returns null, so the detail moves to a NOMASTER page.
			notifyDetails(false);
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
		
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isOpen()
	{
		return open;
	}

	/**
	 * Throws when the book is not open.
	 * 
	 * @throws ModelException if the book is not open
	 */
	protected void checkOpen() throws ModelException
	{
		if (!open)
		{
			throw new ModelException("DataBook '" + name + "' isn't open!");
		}
	}

	/**
	 * Gets whether the detail rows are not yet in sync with the storage because the master row is not stored.
	 * 
	 * @return <code>true</code> if out of sync
	 */
	public boolean isOutOfSync()
	{
		// Only a detail of another book can be out of sync; a closed book, a book without master
		// and a self-joined book answer false.
		if (!open || masterReference == null || isSelfJoined())
		{
			return false;
		}
		
		IDataBook master = masterReference.getReferencedDataBook();
		
		// True only while the master is a MemDataBook whose shown row is still inserting, so the
		// detail rows have no stored master key yet.
		return master instanceof MemDataBook && ((MemDataBook)master).isInserting();
	}

	//****************************************************************
	// Master, details and tree
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public ReferenceDefinition getMasterReference()
	{
		return masterReference;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setMasterReference(ReferenceDefinition pMasterReference) throws ModelException
	{
		if (open)
		{
			throw new ModelException("The master reference of an open DataBook can't be changed!");
		}
		
		// Leaves the old master's detail list before the reference is replaced; a self-reference
		// is skipped because open and addDetailDataBook never add the book to itself.
		if (masterReference != null && masterReference.getReferencedDataBook() != null && masterReference.getReferencedDataBook() != this)
		{
			masterReference.getReferencedDataBook().removeDetailDataBook(this);
		}
		
		masterReference = pMasterReference;
	}

	/**
	 * {@inheritDoc}
	 */
	public ReferenceDefinition getRootReference()
	{
		return rootReference;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setRootReference(ReferenceDefinition pRootReference) throws ModelException
	{
		if (open)
		{
			throw new ModelException("The root reference of an open DataBook can't be changed!");
		}
		
		rootReference = pRootReference;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSelfJoined()
	{
		// A self-joined book has a master reference to itself; its pages are the levels of a tree.
		return masterReference != null && masterReference.getReferencedDataBook() == this;
	}

	/**
	 * {@inheritDoc}
	 */
	public TreePath getTreePath()
	{
		return treePath;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTreePath(TreePath pTreePath) throws ModelException
	{
		checkOpen();
		
		// A null path stands for the root level.
		TreePath path = pTreePath == null ? TreePath.EMPTY : pTreePath;
		
		// A book that is not self-joined only accepts the empty path, with which it finds its page
		// again and picks a row by the selection mode.
		if (!isSelfJoined() && path.length() > 0)
		{
			throw new ModelException("DataBook '" + name + "' is not self-joined!");
		}
		
		// Pending per-row changes of this book and its details are saved before the level changes.
		saveIfDataRowLevel();
		
		TreePath oldPath = treePath;
		MemDataPage oldPage = currentPage;
		int oldRow = selectedRow;
		// The leaving row is copied before treePath changes, for the AFTER_ROW_SELECTED event.
		IDataRow original = currentRow() == null ? null : createDataRow(null);
		
		treePath = path;
		currentPage = null;
		selectedRow = -1;
		
		try
		{
			// If an index on the path has no row, getCurrentPage throws and the catch puts back
			// path, page and selection, so the book stays on its old level.
			selectedRow = getRowAfterChange(getCurrentPage(), null, null, false);
		}
		catch (ModelException me)
		{
			treePath = oldPath;
			currentPage = oldPage;
			selectedRow = oldRow;
			
			throw me;
		}
		
		// Details move to the new selection before listeners of this book hear of it.
		notifyDetails(false);
		fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook[] getDetailDataBooks()
	{
		// Returns a fresh array, so notifyDetails and the other loops keep running over the same
		// books even if a detail removes itself meanwhile.
		return detailDataBooks.toArray(new IDataBook[detailDataBooks.size()]);
	}

	/**
	 * {@inheritDoc}
	 */
	public void addDetailDataBook(IDataBook pDataBook)
	{
		// Null, the book itself and duplicates are ignored, so each detail is told once per
		// notification.
		if (pDataBook != null && pDataBook != this && !detailDataBooks.contains(pDataBook))
		{
			detailDataBooks.add(pDataBook);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void removeDetailDataBook(IDataBook pDataBook)
	{
		detailDataBooks.remove(pDataBook);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getRootDataBook()
	{
		// Walks up the master chain and stops at a book without master, a reference without book,
		// or a self-join; for C detail of B detail of A it returns A, and a self-joined book
		// returns itself.
		IDataBook book = this;
		
		while (book.getMasterReference() != null 
			   && book.getMasterReference().getReferencedDataBook() != null
			   && book.getMasterReference().getReferencedDataBook() != book)
		{
			book = book.getMasterReference().getReferencedDataBook();
		}
		
		return book;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getMasterDataRow() throws ModelException
	{
		checkOpen();
		
		// The page was made in getPage with a copy of the referenced master columns, or with null
		// for ROOT and NOMASTER pages and for a tree root without root row.
		return getCurrentPage().getMasterDataRow();
	}

	/**
	 * Tells the detail books that the selected row (or the rows) of this book changed.
	 * 
	 * @param pReload <code>true</code> if this book reloaded its rows
	 * @throws ModelException if a detail fails
	 */
	protected void notifyDetails(boolean pReload) throws ModelException
	{
		// Details of other IDataBook kinds are skipped here; only MemDataBook details find their
		// pages again.
		for (IDataBook detail : getDetailDataBooks())
		{
			if (detail instanceof MemDataBook)
			{
				((MemDataBook)detail).masterChanged(pReload);
			}
		}
	}

	/**
	 * Called by the master book (or the root master of a self-joined book) when its selected row changed: the
	 * current page is found again and a row selected as the selection mode says.
	 * 
	 * @param pReload <code>true</code> if the master reloaded its rows (then pages are fetched again)
	 * @throws ModelException if the new page can not be fetched
	 */
	protected void masterChanged(boolean pReload) throws ModelException
	{
		if (!open)
		{
			// A closed detail ignores its master; it finds its page when it opens.
			return;
		}
		
		// Without storage the pages hold the only copy of their rows, so they are kept even on
		// reload.
		if (pReload && hasStorage())
		{
			pages.clear();
		}
		
		// Copy of the leaving row for the AFTER_ROW_SELECTED event; null when nothing was shown.
		IDataRow original = currentRow() == null ? null : createDataRow(null);
		
		if (isSelfJoined())
		{
			// For a self-joined book the caller is the root master, so the tree goes back to the
			// root level of the new root row.
			treePath = TreePath.EMPTY;
		}
		
		currentPage = null;
		// -1 is set before the new index is computed, so a failed fetch leaves no index that
		// points into the new page.
		selectedRow = -1;
		selectedRow = getRowAfterChange(getCurrentPage(), null, null, false);
		
		// The reload flag goes down the chain, so details with storage drop their pages too.
		notifyDetails(pReload);
		fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		notifyRepaintControls();
	}

	/**
	 * Called by the master when one of its new rows got stored: the page of that row gets the stored key, and the
	 * rows of the page get the master values.
	 * 
	 * @param pMasterRow the stored row of the master
	 * @throws ModelException if a value can not be set
	 */
	protected void masterRowStored(IDataRow pMasterRow) throws ModelException
	{
		// Iterates a copy because matching pages are removed and put back under a new key.
		for (MemDataPage page : new ArrayList<MemDataPage>(pages.values()))
		{
			PageKey key = (PageKey)page.getKey();
			
			// Only pages made while pMasterRow was inserting carry an IdentityRef to that very row
			// object.
			if (key.id instanceof IdentityRef && ((IdentityRef)key.id).row == pMasterRow)
			{
				// Tree root pages use the root reference, all other kinds the master reference.
				ReferenceDefinition ref = KIND_TREEROOT.equals(key.kind) ? rootReference : masterReference;
				String[] columns = ref.getColumnNames();
				// Read after executeInsert, so keys generated by the storage are part of the new
				// key; for example IdentityRef(row) becomes [42].
				Object[] masterValues = pMasterRow.getValues(ref.getReferencedColumnNames());
				
				// Same key form that getPage gives the now stored row, so later lookups find this
				// page.
				PageKey newKey = new PageKey(key.kind, valueList(masterValues));
				
				// Removed under the old key in every case; the page is put back under the new key
				// below unless it is dropped.
				pages.remove(key);
				
				// without own rows, the page is fetched: the storage may have made rows for the stored master
				if (page.getAllRows().isEmpty() && hasStorage())
				{
					// With storage and no own rows the page is simply dropped, and getCurrentPage
					// makes and fetches a new one for the stored key.
					if (currentPage == page)
					{
						currentPage = null;
					}
					
					continue;
				}
				
				// The page gets the new key, a copy of the referenced columns and the condition
				// for the stored values, so later fetches ask for the stored master.
				page.setKey(newKey, pMasterRow.createDataRow(ref.getReferencedColumnNames()), createPageCondition(key.kind, pMasterRow));
				pages.put(newKey, page);
				
				// Rows inserted under the new master take its stored key values, e.g. a detail row
				// with an empty ORDER_ID gets 42.
				for (ChangeableDataRow row : page.getAllRows())
				{
					row.setValuesQuietly(columns, masterValues);
				}
			}
		}
	}

	/**
	 * Called by the master when one of its rows was removed: the pages of that row are dropped.
	 * 
	 * @param pMasterRow the removed row of the master
	 */
	protected void masterRowRemoved(IDataRow pMasterRow)
	{
		// Iterates a copy of the keys since matching pages are removed.
		for (PageKey key : new ArrayList<PageKey>(pages.keySet()))
		{
			// Pages made for the row while it was inserting.
			if (key.id instanceof IdentityRef && ((IdentityRef)key.id).row == pMasterRow)
			{
				pages.remove(key);
			}
			else if (key.id instanceof List && (KIND_MASTER.equals(key.kind) || KIND_CHILD.equals(key.kind)))
			{
				try
				{
					// Compared through valueList like the keys, so BigDecimal 5 and 5.0 match.
					if (key.id.equals(valueList(pMasterRow.getValues(masterReference.getReferencedColumnNames()))))
					{
						pages.remove(key);
					}
				}
				catch (ModelException me)
				{
					// the row does not have the columns, so the page is not its page
				}
			}
		}
		
		// If the current page was dropped, the next getCurrentPage finds it again, which gives a
		// NOMASTER page when the master has no selected row.
		if (currentPage != null && !pages.containsValue(currentPage))
		{
			currentPage = null;
		}
	}

	/**
	 * Tells the details (and this book when self-joined) that a new row got stored.
	 * 
	 * @param pRow the stored row
	 * @throws ModelException if a detail fails
	 */
	private void notifyRowStored(ChangeableDataRow pRow) throws ModelException
	{
		for (IDataBook detail : getDetailDataBooks())
		{
			if (detail instanceof MemDataBook)
			{
				((MemDataBook)detail).masterRowStored(pRow);
			}
		}
		
		// A self-joined book keys its own child pages by its rows, so it re-keys them itself.
		if (isSelfJoined())
		{
			masterRowStored(pRow);
		}
	}

	/**
	 * Tells the details (and this book when self-joined) that a row was removed.
	 * 
	 * @param pRow the removed row
	 */
	private void notifyRowRemoved(ChangeableDataRow pRow)
	{
		for (IDataBook detail : getDetailDataBooks())
		{
			if (detail instanceof MemDataBook)
			{
				((MemDataBook)detail).masterRowRemoved(pRow);
			}
		}
		
		// Child pages of the removed row in a self-joined book are dropped too.
		if (isSelfJoined())
		{
			masterRowRemoved(pRow);
		}
	}

	//****************************************************************
	// Pages
	//****************************************************************

	/**
	 * Gets the current page (found again when the master or tree path changed).
	 * 
	 * @return the current page
	 * @throws ModelException if the book is not open or the page can not be made
	 */
	protected MemDataPage getCurrentPage() throws ModelException
	{
		checkOpen();
		
		// The cached page is kept until an operation clears currentPage.
		if (currentPage == null)
		{
			if (masterReference == null)
			{
				// Without master there is one ROOT page.
				currentPage = getPage(KIND_ROOT, null);
			}
			else if (isSelfJoined())
			{
				// The climb starts at the root level for the root master's selected row, or at a
				// NOMASTER page when that master has none.
				MemDataPage page = getTreeRootPage(rootReference == null ? null : currentRowOf(rootReference.getReferencedDataBook()));
				
				// Each path index names a row in the current level whose CHILD page becomes the
				// next level; the path [2, 0] takes row 2 of the root page, then row 0 of its
				// children, and ends on that row's children.
				for (int i = 0; i < treePath.length(); i++)
				{
					ChangeableDataRow row = page.getDataRow(treePath.get(i));
					
					if (row == null)
					{
						// currentPage stays null, so the next call tries again.
						throw new ModelException("TreePath " + treePath + " doesn't exist!");
					}
					
					page = getPage(KIND_CHILD, row);
				}
				
				currentPage = page;
			}
			else
			{
				// A detail shows the MASTER page of its master's current row; with no row, getPage
				// turns the kind into NOMASTER.
				currentPage = getPage(KIND_MASTER, currentRowOf(masterReference.getReferencedDataBook()));
			}
		}
		
		return currentPage;
	}

	/**
	 * Gets the root page of a self-joined book.
	 * 
	 * @param pRootMasterRow the row of the root master, or <code>null</code>
	 * @return the page
	 * @throws ModelException if the page can not be made
	 */
	private MemDataPage getTreeRootPage(IDataRow pRootMasterRow) throws ModelException
	{
		// A tree whose root master has no selected row shows a NOMASTER page; without root
		// reference the tree root page is made without root row.
		if (rootReference != null && rootReference.getReferencedDataBook() != null && pRootMasterRow == null)
		{
			return getPage(KIND_NOMASTER, null);
		}
		
		return getPage(KIND_TREEROOT, pRootMasterRow);
	}

	/**
	 * Gets the row of a book that pages refer to: the selected page row of a memory book, the book itself otherwise.
	 * 
	 * @param pDataBook the book
	 * @return the row, or <code>null</code> if the book is not open or has no selected row
	 */
	private static IDataRow currentRowOf(IDataBook pDataBook)
	{
		// A closed book or one without selection gives no row, and pages asked for that master
		// become NOMASTER.
		if (pDataBook == null || !pDataBook.isOpen() || pDataBook.getSelectedRow() < 0)
		{
			return null;
		}
		
		if (pDataBook instanceof MemDataBook)
		{
			// The page row object itself, so getPage can check isInserting and key a new row by
			// identity.
			return ((MemDataBook)pDataBook).currentRow();
		}
		
		// Other books are used as the row; their values are read through the book.
		return pDataBook;
	}

	/**
	 * Gets (or makes) a page.
	 * 
	 * @param pKind the page kind
	 * @param pRow the master row, parent row or root master row; <code>null</code> for none
	 * @return the page
	 * @throws ModelException if the page can not be made
	 */
	private MemDataPage getPage(String pKind, IDataRow pRow) throws ModelException
	{
		String kind = pKind;
		
		// A missing master or parent row always leads to the NOMASTER page.
		if (pRow == null && (KIND_MASTER.equals(kind) || KIND_CHILD.equals(kind)))
		{
			kind = KIND_NOMASTER;
		}
		
		// Only the tree root reads the root reference.
		ReferenceDefinition ref = KIND_TREEROOT.equals(kind) ? rootReference : masterReference;
		
		Object id;
		IDataRow masterCopy = null;
		boolean bNew = false;
		
		// the details of an updated row stay on its stored key until the row is saved
		IDataRow row = pRow instanceof ChangeableDataRow && ((ChangeableDataRow)pRow).isUpdating() ? ((ChangeableDataRow)pRow).getOriginalDataRow() : pRow;
		
		// ROOT and NOMASTER pages are keyed by the kind string; a tree root without root row or
		// reference gets the empty list, so all such calls share one page.
		if (KIND_ROOT.equals(kind) || KIND_NOMASTER.equals(kind) || pRow == null || ref == null)
		{
			id = KIND_ROOT.equals(kind) || KIND_NOMASTER.equals(kind) ? kind : Collections.emptyList();
		}
		else
		{
			String[] refColumns = ref.getReferencedColumnNames();
			
			// Copy of only the referenced columns, taken from the original values while the master
			// row is updating.
			masterCopy = row.createDataRow(refColumns);
			
			// A new master row has no stored key, so its page is keyed by the row object.
			if (pRow instanceof ChangeableDataRow && ((ChangeableDataRow)pRow).isInserting())
			{
				id = new IdentityRef(pRow);
				bNew = true;
			}
			else
			{
				// Stored rows are keyed by their referenced values; a master with ID 10 gives the
				// key MASTER:[10].
				id = valueList(row.getValues(refColumns));
			}
		}
		
		PageKey key = new PageKey(kind, id);
		MemDataPage page = pages.get(key);
		
		if (page == null)
		{
			// Pages of new rows and the NOMASTER page get no condition, as there is nothing stored
			// to select.
			boolean bEmpty = bNew || KIND_NOMASTER.equals(kind);
			
			// The last argument is true for those pages and for every page of a book without
			// storage.
			page = new MemDataPage(this, key, masterCopy, bEmpty ? null : createPageCondition(kind, row), bEmpty || !hasStorage());
			
			// The NOMASTER page is not cached, so each lookup makes a new one, and insert refuses
			// to add rows to it.
			if (!KIND_NOMASTER.equals(kind))
			{
				pages.put(key, page);
			}
		}
		
		return page;
	}

	/**
	 * Makes the condition that selects the rows of a page.
	 * 
	 * @param pKind the page kind
	 * @param pRow the master row, parent row or root master row
	 * @return the condition, or <code>null</code> for all rows
	 * @throws ModelException if a value can not be read
	 */
	private ICondition createPageCondition(String pKind, IDataRow pRow) throws ModelException
	{
		if (KIND_ROOT.equals(pKind))
		{
			// The ROOT page selects all rows; fetchPageRows then sends only the filter, if any.
			return null;
		}
		
		And and = new And();
		
		if (KIND_TREEROOT.equals(pKind))
		{
			// Top level rows of a tree have null in every self-join column, except the columns
			// that the root reference fills.
			for (String sColumn : masterReference.getColumnNames())
			{
				// the columns of the root reference select the root master's rows
				if (rootReference == null || !Arrays.asList(rootReference.getColumnNames()).contains(sColumn))
				{
					and.and(new Equals(sColumn, null));
				}
			}
			
			if (rootReference != null && pRow != null)
			{
				// Example: self-join column PARENT_ID and root reference column COMPANY_ID give
				// PARENT_ID = null AND COMPANY_ID = the root row's value; without root row only
				// the null test remains.
				addEquals(and, rootReference, pRow);
			}
		}
		else
		{
			// MASTER and CHILD pages select rows whose reference columns equal the master's
			// referenced values.
			addEquals(and, masterReference, pRow);
		}
		
		return and;
	}

	/**
	 * Adds an Equals per column of a reference.
	 * 
	 * @param pAnd the condition
	 * @param pReference the reference
	 * @param pRow the referenced row
	 * @throws ModelException if a value can not be read
	 */
	private static void addEquals(And pAnd, ReferenceDefinition pReference, IDataRow pRow) throws ModelException
	{
		// Columns and referenced columns are paired by position: column ORDER_ID with referenced
		// ID and value 7 adds ORDER_ID = 7.
		String[] columns = pReference.getColumnNames();
		Object[] values = pRow.getValues(pReference.getReferencedColumnNames());
		
		for (int i = 0; i < columns.length; i++)
		{
			pAnd.and(new Equals(columns[i], values[i]));
		}
	}

	/**
	 * Makes a key list of values (numbers without trailing zeros).
	 * 
	 * @param pValues the values
	 * @return the list
	 */
	private static List<Object> valueList(Object[] pValues)
	{
		// The list serves as a key part and is compared with List.equals, so the values are
		// normalized first.
		List<Object> list = new ArrayList<Object>();
		
		for (Object value : pValues)
		{
			if (value instanceof BigDecimal)
			{
				// BigDecimal.equals also compares the scale, so 1.0 and 1.00 would differ;
				// stripped, both become 1.
				list.add(((BigDecimal)value).stripTrailingZeros());
			}
			else if (value instanceof byte[])
			{
				// Arrays compare by identity, so byte arrays become a string of their content and
				// equal contents give equal keys.
				list.add(Arrays.toString((byte[])value));
			}
			else
			{
				list.add(value);
			}
		}
		
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataPage getDataPage() throws ModelException
	{
		return getCurrentPage();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataPage getDataPage(IDataRow pMasterDataRow) throws ModelException
	{
		checkOpen();
		
		// A book passed as master is replaced by its current row, so the key matches the one
		// getCurrentPage uses.
		IDataRow row = pMasterDataRow instanceof IDataBook ? currentRowOf((IDataBook)pMasterDataRow) : pMasterDataRow;
		
		if (isSelfJoined())
		{
			// For a self-joined book the given row is a parent and its CHILD page is returned.
			return getPage(KIND_CHILD, row);
		}
		if (masterReference == null)
		{
			// Without master the only page is the ROOT page.
			return getCurrentPage();
		}
		
		return getPage(KIND_MASTER, row);
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataPage getDataPage(TreePath pTreePath) throws ModelException
	{
		checkOpen();
		
		// A path on a book that is not self-joined is an error; the empty path gives the current
		// page.
		if (!isSelfJoined())
		{
			if (pTreePath != null && pTreePath.length() > 0)
			{
				throw new ModelException("DataBook '" + name + "' is not self-joined!");
			}
			
			return getCurrentPage();
		}
		
		// Same climb as getCurrentPage, but currentPage and treePath are left as they are.
		MemDataPage page = getTreeRootPage(rootReference == null ? null : currentRowOf(rootReference.getReferencedDataBook()));
		
		if (pTreePath != null)
		{
			for (int i = 0; i < pTreePath.length(); i++)
			{
				ChangeableDataRow row = page.getDataRow(pTreePath.get(i));
				
				if (row == null)
				{
					throw new ModelException("TreePath " + pTreePath + " doesn't exist!");
				}
				
				page = getPage(KIND_CHILD, row);
			}
		}
		
		return page;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataPage getDataPageWithRootRow(IDataRow pRootDataRow) throws ModelException
	{
		checkOpen();
		
		if (!isSelfJoined())
		{
			// Without self-join the root row is handled like a master row.
			return getDataPage(pRootDataRow);
		}
		
		IDataRow row = pRootDataRow instanceof IDataBook ? currentRowOf((IDataBook)pRootDataRow) : pRootDataRow;
		
		// The tree root page of the given root row, without following any path.
		return getTreeRootPage(row);
	}

	/**
	 * Gets the pages that are loaded.
	 * 
	 * @return the pages
	 */
	public List<IDataPage> getDataPages()
	{
		// A copy in the insertion order of the LinkedHashMap.
		return new ArrayList<IDataPage>(pages.values());
	}

	/**
	 * Fetches rows of a page through {@link #fetchRows(ICondition, SortDefinition, int, int)}.
	 * 
	 * @param pPage the page
	 * @param pFromRow the first row to fetch
	 * @param pMinimumRowCount the count of rows needed, -1 for all
	 * @return the rows
	 * @throws ModelException if fetching fails
	 */
	List<Object[]> fetchPageRows(MemDataPage pPage, int pFromRow, int pMinimumRowCount) throws ModelException
	{
		// The page condition selects its master's rows; it is null for the ROOT page.
		ICondition cond = pPage.getMasterCondition();
		
		if (filter != null && !isFilterInMemory())
		{
			// The filter goes to the storage only when it is not applied in memory; e.g. page
			// condition ORDER_ID = 7 and a filter become And(ORDER_ID = 7, filter).
			cond = cond == null ? filter : new And(cond, filter);
		}
		
		// The sort is passed only when the storage sorts; otherwise sortRows sorts in memory and
		// fetchRows gets null.
		return fetchRows(cond, sort != null && !isSortInMemory() ? sort : null, pFromRow, pMinimumRowCount);
	}

	/**
	 * Makes a row of a page from fetched values and calculates it.
	 * 
	 * @param pPage the page
	 * @param pValues the values in column order
	 * @return the row
	 * @throws ModelException if the calculation fails
	 */
	ChangeableDataRow createRow(MemDataPage pPage, Object[] pValues) throws ModelException
	{
		// The values are fitted to the column count before the row is made, then the row
		// calculator runs on it.
		ChangeableDataRow row = new ChangeableDataRow(rowDefinition, pPage, adaptValues(pValues));
		
		calculateRow(row);
		
		return row;
	}

	/**
	 * Brings values to the count of columns.
	 * 
	 * @param pValues the values
	 * @return a new array with one value per column
	 */
	private Object[] adaptValues(Object[] pValues)
	{
		// Arrays.copyOf pads with null or cuts off: two values for four columns give [a, b, null,
		// null], and null gives four nulls.
		return Arrays.copyOf(pValues == null ? new Object[0] : pValues, rowDefinition.getColumnCount());
	}

	/**
	 * Gets whether a row is visible: not deleted, and fulfils the filter when filtering is done in memory, new rows
	 * too (a new row stays where it was inserted until the rows are filtered or sorted again).
	 * 
	 * @param pRow the row
	 * @return <code>true</code> if visible
	 */
	boolean isVisible(ChangeableDataRow pRow)
	{
		if (pRow.isDeleting())
		{
			// Deleted rows are hidden whatever the filter says.
			return false;
		}
		
		// When the storage filters, every fetched row counts as fulfilling the filter.
		return filter == null || !isFilterInMemory() || filter.isFulfilled(pRow);
	}

	/**
	 * Sorts rows in memory by the sort definition (nothing happens when the storage sorts).
	 * 
	 * @param pRows the rows
	 */
	void sortRows(List<ChangeableDataRow> pRows)
	{
		if (sort == null || !isSortInMemory())
		{
			// Nothing happens without sort or when the storage has sorted already.
			return;
		}
		
		final String[] columns = sort.getColumns();
		final boolean[] ascending = sort.isAscending();
		final int[] indexes = new int[columns.length];
		final IDataType[] types = new IDataType[columns.length];
		
		for (int i = 0; i < columns.length; i++)
		{
			// Unknown sort columns get index -1 and no type, and compare skips them.
			indexes[i] = rowDefinition.getColumnDefinitionIndex(columns[i]);
			types[i] = indexes[i] < 0 ? null : rowDefinition.getColumnDefinition(indexes[i]).getDataType();
		}
		
		// Collections.sort is stable, so rows equal in all sort columns keep their order.
		Collections.sort(pRows, new Comparator<ChangeableDataRow>()
		{
			/**
			 * Compares two rows by the sort columns.
			 * 
			 * @param pRow1 the first row
			 * @param pRow2 the second row
			 * @return &lt; 0, 0 or &gt; 0
			 */
			public int compare(ChangeableDataRow pRow1, ChangeableDataRow pRow2)
			{
				for (int i = 0; i < indexes.length; i++)
				{
					if (indexes[i] >= 0)
					{
						// The column's data type compares the two values.
						int result = types[i].compareTo(pRow1.getValueAt(indexes[i]), pRow2.getValueAt(indexes[i]));
						
						if (result != 0)
						{
							// A descending column turns the sign, and the first differing column
							// decides.
							return ascending[i] ? result : -result;
						}
					}
				}
				
				return 0;
			}
		});
	}

	//****************************************************************
	// Rows and selection
	//****************************************************************

	/**
	 * Gets the row that the book shows: the row that is stored right now, else the selected row.
	 * 
	 * @return the row, or <code>null</code>
	 */
	protected ChangeableDataRow currentRow()
	{
		// While storeRow runs, the stored row is what getValue, the state getters and event
		// listeners see, even when it is not the selected one.
		if (storingRow != null)
		{
			return storingRow;
		}
		
		// No row when the page is not found yet or nothing is selected.
		return currentPage == null || selectedRow < 0 ? null : currentPage.getVisibleRow(selectedRow);
	}

	/**
	 * {@inheritDoc}
	 */
	public IChangeableDataRow getDataRow(int pDataRowIndex) throws ModelException
	{
		return getCurrentPage().getDataRow(pDataRowIndex);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowCount() throws ModelException
	{
		return getCurrentPage().getRowCount();
	}

	/**
	 * {@inheritDoc}
	 */
	public void fetchAll() throws ModelException
	{
		getCurrentPage().fetchAll();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAllFetched() throws ModelException
	{
		return getCurrentPage().isAllFetched();
	}

	/**
	 * Gets this book: the book is its own current data page.
	 * 
	 * @return this book
	 */
	public IDataBook getDataBook()
	{
		return this;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSelectedRow()
	{
		// Rows are counted within the current page only, so these three getters give the same
		// index.
		return selectedRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSelectedDataPageRow()
	{
		return selectedRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowIndex()
	{
		return selectedRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectedRow(int pDataRowIndex) throws ModelException
	{
		checkOpen();
		
		// Selecting the shown row again does nothing, apart from the optional AFTER_ROW_SELECTED
		// event.
		if (pDataRowIndex == selectedRow && currentPage != null)
		{
			if (alwaysDispatchAfterRowSelectedEvent)
			{
				fireEvent(ChangedType.AFTER_ROW_SELECTED, currentRow() == null ? null : createDataRow(null));
			}
			
			return;
		}
		
		MemDataPage page = getCurrentPage();
		
		// -1 deselects; lower values are rejected before anything changes.
		if (pDataRowIndex < -1)
		{
			throw new ModelException("Row index " + pDataRowIndex + " out of bounds in DataBook '" + name + "'!");
		}
		
		// an index past the last row selects no row
		ChangeableDataRow target = pDataRowIndex >= 0 && page.getDataRow(pDataRowIndex) != null ? page.getVisibleRow(pDataRowIndex) : null;
		
		// The editor value and a pending row are saved before the row is left; if saving fails,
		// the selection stays and no event fires.
		saveEditingControls();
		saveIfDataRowLevel();
		
		IDataRow original = currentRow() == null ? null : createDataRow(null);
		
		// A listener that throws here keeps the old selection.
		fireEvent(ChangedType.BEFORE_ROW_SELECTED, original);
		
		// Found again, since saving and the listeners may have changed the current page.
		page = getCurrentPage();
		
		if (target != null)
		{
			// The target is found by object, as saving may have sorted it to another index.
			selectedRow = page.indexOf(target);
			
			if (selectedRow < 0)
			{
				// If the target is gone, the index is clamped to the last visible row: index 5
				// with three visible rows selects 2, and no visible row gives -1.
				selectedRow = Math.min(pDataRowIndex, page.getVisibleCount() - 1);
			}
		}
		else
		{
			selectedRow = -1;
		}
		
		notifyDetails(false);
		fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		notifyRepaintControls();
	}

	/**
	 * Saves the changed selected row of this book and its details when they write back per row.
	 * 
	 * @throws ModelException if saving fails
	 */
	private void saveIfDataRowLevel() throws ModelException
	{
		// Details first, and inside them their own details, so the deepest changes are saved
		// before this row.
		for (IDataBook detail : getDetailDataBooks())
		{
			if (detail instanceof MemDataBook && detail.isOpen())
			{
				((MemDataBook)detail).saveIfDataRowLevel();
			}
		}
		
		// Only books that write back per row save when the row is left.
		if (getWritebackIsolationLevel() == WriteBackIsolationLevel.DATA_ROW)
		{
			ChangeableDataRow row = currentRow();
			
			if (row != null && row.isChanged())
			{
				saveSelectedRow();
			}
		}
	}

	/**
	 * Gets the row to select after the rows changed, as the selection mode says.
	 * 
	 * @param pPage the page
	 * @param pPrevious the previously selected row, or <code>null</code>
	 * @param pPreviousValues the values of that row, or <code>null</code>
	 * @param pFilterChanged <code>true</code> if the filter changed
	 * @return the row index, or -1
	 * @throws ModelException if fetching fails
	 */
	private int getRowAfterChange(MemDataPage pPage, ChangeableDataRow pPrevious, Object[] pPreviousValues, boolean pFilterChanged) throws ModelException
	{
		// A null mode acts as FIRST_ROW.
		SelectionMode mode = selectionMode == null ? SelectionMode.FIRST_ROW : selectionMode;
		
		// DESELECTED never selects; CURRENT_ROW_DESELECTED deselects only after a filter change.
		if (mode == SelectionMode.DESELECTED || (pFilterChanged && mode == SelectionMode.CURRENT_ROW_DESELECTED))
		{
			return -1;
		}
		
		// Other modes look for the previous row first by object, then by key values, since a
		// refetched page holds new row objects.
		if (mode != SelectionMode.FIRST_ROW && pPrevious != null)
		{
			int index = pPage.indexOf(pPrevious);
			
			if (index < 0 && pPreviousValues != null)
			{
				index = findRow(pPage, pPreviousValues);
			}
			
			if (index >= 0)
			{
				return index;
			}
		}
		
		if (mode == SelectionMode.FIRST_ROW || mode == SelectionMode.CURRENT_ROW)
		{
			// Fallback of FIRST_ROW and CURRENT_ROW: the first row if there is one.
			return pPage.getRowCount() > 0 ? 0 : -1;
		}
		
		// CURRENT_ROW_DESELECTED without the previous row selects nothing.
		return -1;
	}

	/**
	 * Searches a row by the primary key values (all values without primary key).
	 * 
	 * @param pPage the page
	 * @param pValues the values of the row in column order
	 * @return the row index, or -1
	 * @throws ModelException if fetching fails
	 */
	private int findRow(MemDataPage pPage, Object[] pValues) throws ModelException
	{
		// Without primary key all columns must match.
		String[] columns = rowDefinition.getPrimaryKeyColumnNames();
		
		if (columns == null || columns.length == 0)
		{
			columns = rowDefinition.getColumnNames();
		}
		
		And and = new And();
		
		for (String sColumn : columns)
		{
			int index = rowDefinition.getColumnDefinitionIndex(sColumn);
			
			// Values are indexed by column position; a shorter array gives null for the missing
			// columns.
			and.and(new Equals(sColumn, index < pValues.length ? pValues[index] : null));
		}
		
		// The first row that matches all Equals, or -1.
		return pPage.searchNext(and);
	}

	/**
	 * {@inheritDoc}
	 */
	public String getSelectedColumn()
	{
		return selectedColumn;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectedColumn(String pColumnName) throws ModelException
	{
		if (pColumnName != null)
		{
			// The index itself is unused; the call is made for its check of the column name.
			getColumnIndex(pColumnName);
		}
		
		// Null-aware compare, so the event fires only when the column really changes.
		if (pColumnName == null ? selectedColumn != null : !pColumnName.equals(selectedColumn))
		{
			selectedColumn = pColumnName;
			
			fireEvent(ChangedType.AFTER_COLUMN_SELECTED, null);
			notifyRepaintControls();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public SelectionMode getSelectionMode()
	{
		return selectionMode;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSelectionMode(SelectionMode pSelectionMode)
	{
		selectionMode = pSelectionMode;
	}

	/**
	 * Gets whether the after row selected event is fired even if the same row is selected again.
	 * 
	 * @return <code>true</code> if always fired
	 */
	public boolean isAlwaysDispatchAfterRowSelectedEvent()
	{
		return alwaysDispatchAfterRowSelectedEvent;
	}

	/**
	 * Sets whether the after row selected event is fired even if the same row is selected again.
	 * 
	 * @param pAlways <code>true</code> if always fired
	 */
	public void setAlwaysDispatchAfterRowSelectedEvent(boolean pAlways)
	{
		alwaysDispatchAfterRowSelectedEvent = pAlways;
	}

	//****************************************************************
	// Values of the selected row
	//****************************************************************

	/**
	 * Gets the value of a column of the selected row (null without selected row).
	 * 
	 * @param pColumnName the column name
	 * @return the value
	 * @throws ModelException if the column does not exist
	 */
	@Override
	public Object getValue(String pColumnName) throws ModelException
	{
		// The column is resolved before the row is checked, so an unknown name fails even without
		// selection.
		int index = getColumnIndex(pColumnName);
		ChangeableDataRow row = currentRow();
		
		return row == null ? null : row.getValueAt(index);
	}

	/**
	 * Sets values of the selected row; the row gets marked updating first.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all
	 * @param pValues the values
	 * @throws ModelException if no row is selected, changing is not allowed or a value does not fit
	 */
	@Override
	public void setValues(String[] pColumnNames, Object[] pValues) throws ModelException
	{
		checkOpen();
		
		ChangeableDataRow row = currentRow();
		
		if (row == null)
		{
			throw new ModelException("No row selected in DataBook '" + name + "'!");
		}
		
		setValuesOfRow(row, pColumnNames, pValues);
	}

	/**
	 * Sets values of a row of this book; the row gets marked updating, listeners are told and the row is calculated.
	 * 
	 * @param pRow the row
	 * @param pColumnNames the column names, <code>null</code> for all
	 * @param pValues the values
	 * @throws ModelException if changing is not allowed or a value does not fit
	 */
	void setValuesOfRow(ChangeableDataRow pRow, String[] pColumnNames, Object[] pValues) throws ModelException
	{
		// While the calculator runs on this row, its writes go in quietly: no update marking,
		// permission check, event or second calculation.
		if (pRow == calculatingRow)
		{
			pRow.setValuesQuietly(pColumnNames, pValues);
			return;
		}
		
		checkOpen();
		
		// Values are converted and compared first, so unchanged values return before any
		// permission check; setting a row to its own values works even on a read-only book.
		int[] indexes = pRow.getColumnIndexes(pColumnNames);
		Object[] converted = pRow.convertValues(indexes, pValues);
		
		if (!pRow.isChangedBy(indexes, converted))
		{
			return;
		}
		
		if (pRow.isDeleting())
		{
			throw new ModelException("A deleted row can't be changed!");
		}
		
		// Decides whether the book fires for the row (selected) or the row fires for itself.
		boolean bSelected = pRow == currentRow();
		
		// On the first change the selected row goes through update, with its events and lock and
		// refetch; another row is only checked and marked.
		if (!pRow.isInserting() && !pRow.isUpdating())
		{
			if (bSelected)
			{
				update();
			}
			else
			{
				checkUpdateAllowed();
				pRow.setUpdating();
			}
		}
		
		// Copy before the change, for the value listeners.
		IDataRow original = pRow.createDataRow(null);
		String[] changed = pRow.setValuesInternal(indexes, converted);
		
		if (bSelected)
		{
			// The book fires for the selected row, and the details move when a column they
			// reference changed.
			fireValuesChanged(this, changed, original);
			
			if (isDetailKeyChanged(changed))
			{
				notifyDetails(false);
			}
		}
		else
		{
			// A row that is not shown fires its own value events.
			pRow.fireValuesChanged(pRow, changed, original);
		}
		
		// Calculated after the change, so calculated columns follow the new values.
		calculateRow(pRow);
		
		notifyRepaintControls();
	}

	/**
	 * Gets whether changed columns are referenced by a detail.
	 * 
	 * @param pChanged the changed columns
	 * @return <code>true</code> if a detail key changed
	 */
	private boolean isDetailKeyChanged(String[] pChanged)
	{
		List<String> changed = Arrays.asList(pChanged);
		
		for (IDataBook detail : getDetailDataBooks())
		{
			ReferenceDefinition ref = detail.getMasterReference();
			
			// Only details whose master is this book count; their referenced columns are matched
			// by name.
			if (ref != null && ref.getReferencedDataBook() == this)
			{
				for (String sColumn : ref.getReferencedColumnNames())
				{
					if (changed.contains(sColumn))
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * Calculates a row with the row calculator.
	 * 
	 * @param pRow the row
	 * @throws ModelException if the calculation fails
	 */
	private void calculateRow(ChangeableDataRow pRow) throws ModelException
	{
		// The guard stops a calculation of a row from starting again inside itself; keeping the
		// old value lets a calculation of another row nest.
		if (rowCalculator != null && calculatingRow != pRow)
		{
			ChangeableDataRow old = calculatingRow;
			calculatingRow = pRow;
			
			try
			{
				rowCalculator.calculateRow(this, pRow.getDataPage(), pRow);
			}
			catch (ModelException me)
			{
				// ModelExceptions pass unchanged; any other throwable is wrapped.
				throw me;
			}
			catch (Throwable th)
			{
				throw new ModelException("Row calculation failed!", th);
			}
			finally
			{
				// Restored even on failure, so later writes to the row are not taken as calculated
				// ones.
				calculatingRow = old;
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isDispatchEventsEnabledInternal()
	{
		// Hands the book's flag to the inherited DataRow code that fires value events.
		return dispatchEventsEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getOriginalDataRow()
	{
		ChangeableDataRow row = currentRow();
		
		// The original of the shown row; null without selection.
		return row == null ? null : row.getOriginalDataRow();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInserting()
	{
		// These state getters read currentRow, so during storeRow they describe the stored row.
		ChangeableDataRow row = currentRow();
		
		return row != null && row.isInserting();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isUpdating()
	{
		ChangeableDataRow row = currentRow();
		
		return row != null && row.isUpdating();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeleting()
	{
		ChangeableDataRow row = currentRow();
		
		return row != null && row.isDeleting();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isChanged()
	{
		ChangeableDataRow row = currentRow();
		
		return row != null && row.isChanged();
	}

	//****************************************************************
	// Insert, update, delete, restore and save
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public int insert(boolean pBeforeRow) throws ModelException
	{
		checkOpen();
		
		if (readOnly || !insertEnabled)
		{
			throw new ModelException("Insert isn't allowed in DataBook '" + name + "'!");
		}
		
		// A detail needs a selected master row; a self-joined book takes its parent values from
		// the page.
		if (masterReference != null && !isSelfJoined())
		{
			IDataBook master = masterReference.getReferencedDataBook();
			
			if (currentRowOf(master) == null)
			{
				throw new ModelException("The master row of DataBook '" + name + "' isn't selected!");
			}
			
			// A new master that writes per row is saved first, so the detail row gets stored key
			// values instead of an identity key.
			if (master.isInserting() && master.getWritebackIsolationLevel() == WriteBackIsolationLevel.DATA_ROW)
			{
				master.saveSelectedRow();
			}
		}
		
		saveEditingControls();
		// Pending changes are saved before the new row is made.
		saveIfDataRowLevel();
		
		MemDataPage page = getCurrentPage();
		
		// The NOMASTER page has no master values to give, e.g. a tree whose root master has no
		// selected row.
		if (KIND_NOMASTER.equals(((PageKey)page.getKey()).kind))
		{
			throw new ModelException("The master row of DataBook '" + name + "' isn't selected!");
		}
		
		IDataRow original = currentRow() == null ? null : createDataRow(null);
		
		fireEvent(ChangedType.BEFORE_INSERTING, original);
		
		// the row that is left is checked before the new row is in the page
		fireEvent(ChangedType.BEFORE_ROW_SELECTED, original);
		
		// Found again after the listeners, which may have changed the page.
		page = getCurrentPage();
		
		// The row is made with the page and starts with defaults and master values.
		ChangeableDataRow row = new ChangeableDataRow(rowDefinition, page, createNewRowValues(page));
		row.setInserting();
		
		int index;
		
		// Without selection the row goes to the top (before) or the end; with row 3 selected it
		// goes to index 3 (before) or 4 (after).
		if (selectedRow < 0)
		{
			index = pBeforeRow ? 0 : page.getVisibleCount();
		}
		else
		{
			index = pBeforeRow ? selectedRow : selectedRow + 1;
		}
		
		page.insertRow(index, row);
		
		// Calculated once it is in the page, before it is selected.
		calculateRow(row);
		
		// The page may place the row differently, so its index is asked.
		selectedRow = page.indexOf(row);
		
		// Details switch to the page keyed by the new row's identity before the after events fire.
		notifyDetails(false);
		fireEvent(ChangedType.AFTER_INSERTING, original);
		fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		notifyRepaintControls();
		
		return selectedRow;
	}

	/**
	 * Makes the values of a new row: the default values of the columns and the master (or parent) values.
	 * 
	 * @param pPage the page of the new row
	 * @return the values in column order
	 * @throws ModelException if a value can not be read
	 */
	private Object[] createNewRowValues(MemDataPage pPage) throws ModelException
	{
		// Columns without default stay null.
		Object[] values = new Object[rowDefinition.getColumnCount()];
		
		for (int i = 0; i < values.length; i++)
		{
			ColumnDefinition coldef = rowDefinition.getColumnDefinition(i);
			
			if (coldef.getDefaultValue() != null)
			{
				// Defaults are converted to the column's type class.
				values[i] = coldef.getDataType().convertToTypeClass(coldef.getDefaultValue());
			}
		}
		
		String kind = ((PageKey)pPage.getKey()).kind;
		IDataRow master = pPage.getMasterDataRow();
		
		// Master values overwrite defaults: a detail column ORDER_ID referencing ID 7 starts as 7.
		if (master != null)
		{
			ReferenceDefinition ref = KIND_TREEROOT.equals(kind) ? rootReference : masterReference;
			
			if (ref != null)
			{
				String[] columns = ref.getColumnNames();
				Object[] masterValues = master.getValues(ref.getReferencedColumnNames());
				
				for (int i = 0; i < columns.length; i++)
				{
					values[getColumnIndex(columns[i])] = masterValues[i];
				}
			}
		}
		
		return values;
	}

	/**
	 * Throws when the selected row can not be changed.
	 * 
	 * @throws ModelException if changing is not allowed
	 */
	private void checkUpdateAllowed() throws ModelException
	{
		// Read only is reported before a disabled update.
		if (readOnly)
		{
			throw new ModelException("DataBook '" + name + "' is read only!");
		}
		if (!updateEnabled)
		{
			throw new ModelException("Update isn't allowed in DataBook '" + name + "'!");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void update() throws ModelException
	{
		checkOpen();
		
		ChangeableDataRow row = currentRow();
		
		if (row == null)
		{
			throw new ModelException("No row selected in DataBook '" + name + "'!");
		}
		// A row that is already new or changed is left as it is and no events fire.
		if (row.isInserting() || row.isUpdating())
		{
			return;
		}
		if (row.isDeleting())
		{
			throw new ModelException("A deleted row can't be changed!");
		}
		
		checkUpdateAllowed();
		
		IDataRow original = createDataRow(null);
		
		// A throwing listener stops the update before the row is marked.
		fireEvent(ChangedType.BEFORE_UPDATING, original);
		
		if (lockAndRefetchEnabled)
		{
			// The storage values are written before the row is marked updating, so they are
			// already in the row when it is marked.
			Object[] current = executeLockAndRefetch(row.getValuesCopy());
			
			if (current != null)
			{
				row.setValuesInternal(row.getColumnIndexes(null), adaptValues(current));
			}
		}
		
		row.setUpdating();
		
		fireEvent(ChangedType.AFTER_UPDATING, original);
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete() throws ModelException
	{
		checkOpen();
		
		ChangeableDataRow row = currentRow();
		
		if (row == null)
		{
			throw new ModelException("No row selected in DataBook '" + name + "'!");
		}
		// A new row can always be thrown away, even in a read-only book.
		if (!row.isInserting() && (readOnly || !deleteEnabled))
		{
			throw new ModelException("Delete isn't allowed in DataBook '" + name + "'!");
		}
		
		// The editor value is dropped, not saved, as the row goes away.
		cancelEditingControls();
		
		IDataRow original = createDataRow(null);
		MemDataPage page = getCurrentPage();
		// The index is kept to select a neighbour afterwards.
		int index = selectedRow;
		
		fireEvent(ChangedType.BEFORE_DELETING, original);
		
		// Cascaded details delete their rows first, while this row still keys their pages.
		for (IDataBook detail : getDetailDataBooks())
		{
			if (detail instanceof MemDataBook && detail.isDeleteCascade() && detail.isOpen())
			{
				((MemDataBook)detail).deleteRowsOf(row);
			}
		}
		
		// A new row was never stored, so it is removed at once and the pages of its details
		// dropped.
		if (row.isInserting())
		{
			page.removeRow(row);
			notifyRowRemoved(row);
			
			fireEvent(ChangedType.AFTER_DELETING, original);
		}
		else
		{
			row.setDeleting();
			
			// Per-row books store the deletion at once, after AFTER_DELETING.
			if (getWritebackIsolationLevel() == WriteBackIsolationLevel.DATA_ROW)
			{
				fireEvent(ChangedType.AFTER_DELETING, original);
				storeRow(row);
			}
			else
			{
				// Otherwise the row is hidden and stays in the page until saveSelectedRow or
				// saveAllRows stores it.
				page.hideRow(row);
				
				fireEvent(ChangedType.AFTER_DELETING, original);
			}
		}
		
		// Found again, as removing a row can drop the current page.
		page = getCurrentPage();
		
		int count = page.getVisibleCount();
		// The same index selects the next row; deleting index 4 of five visible rows selects index
		// 3.
		selectedRow = count == 0 ? -1 : Math.min(index, count - 1);
		
		// With nothing visible, row 0 is still selected when the page reports rows and is not all
		// fetched.
		if (selectedRow < 0 && !page.isAllFetched() && page.getRowCount() > 0)
		{
			selectedRow = 0;
		}
		
		notifyDetails(false);
		fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		notifyRepaintControls();
	}

	/**
	 * Deletes the rows of the page of a master row (delete cascade).
	 * 
	 * @param pMasterRow the master row
	 * @throws ModelException if deleting fails
	 */
	private void deleteRowsOf(IDataRow pMasterRow) throws ModelException
	{
		// The page is looked up by the master row, as a new master keys its page by identity.
		MemDataPage page = getPage(KIND_MASTER, pMasterRow);
		
		// All rows are fetched first, so rows not fetched yet are deleted too.
		page.fetchAll();
		
		for (ChangeableDataRow row : page.getAllRows())
		{
			// Depth first: grandchildren are deleted before their own master row.
			for (IDataBook detail : getDetailDataBooks())
			{
				if (detail instanceof MemDataBook && detail.isDeleteCascade() && detail.isOpen())
				{
					((MemDataBook)detail).deleteRowsOf(row);
				}
			}
			
			if (row.isInserting())
			{
				page.removeRow(row);
			}
			else if (!row.isDeleting())
			{
				row.setDeleting();
				page.hideRow(row);
				
				if (getWritebackIsolationLevel() == WriteBackIsolationLevel.DATA_ROW)
				{
					storeRow(row);
				}
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteAllRows() throws ModelException
	{
		checkOpen();
		
		// Fetched first so the loop sees the final count.
		fetchAll();
		
		for (int count = getRowCount(); count > 0; count = getRowCount())
		{
			// Deleting from the end keeps the lower indexes valid.
			setSelectedRow(count - 1);
			delete();
			
			// A delete that leaves the count as it was would loop forever, so the method throws
			// instead.
			if (getRowCount() >= count)
			{
				throw new ModelException("Row " + (count - 1) + " of DataBook '" + name + "' can't be deleted!");
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void restoreSelectedRow() throws ModelException
	{
		checkOpen();
		
		ChangeableDataRow row = currentRow();
		
		// Nothing to restore, so no events fire.
		if (row == null || !row.isChanged())
		{
			return;
		}
		
		cancelEditingControls();
		
		IDataRow original = createDataRow(null);
		
		fireEvent(ChangedType.BEFORE_RESTORE, original);
		
		// A new row is removed along with its detail pages, and the selection moves to the
		// neighbour as in delete.
		if (row.isInserting())
		{
			MemDataPage page = getCurrentPage();
			int index = selectedRow;
			
			page.removeRow(row);
			notifyRowRemoved(row);
			
			int count = page.getVisibleCount();
			selectedRow = count == 0 ? -1 : Math.min(index, count - 1);
			
			fireEvent(ChangedType.AFTER_RESTORE, original);
			
			notifyDetails(false);
			fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		}
		else
		{
			// A stored row gets its original values back and stays selected, so only the details
			// are told.
			row.restoreOriginal();
			
			fireEvent(ChangedType.AFTER_RESTORE, original);
			
			notifyDetails(false);
		}
		
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public void restoreAllRows() throws ModelException
	{
		checkOpen();
		
		cancelEditingControls();
		
		ChangeableDataRow selected = currentRow();
		IDataRow original = createDataRow(null);
		
		// the details follow when the selected row is restored or another row is selected
		boolean bSelectedRestored = selected != null && (selected.isInserting() || selected.isChanged());
		
		fireEvent(ChangedType.BEFORE_RESTORE, original);
		
		// A copy, since notifyRowRemoved can drop pages of a self-joined book while the loop runs.
		for (MemDataPage page : new ArrayList<MemDataPage>(pages.values()))
		{
			boolean bChanged = false;
			
			for (ChangeableDataRow row : page.getAllRows())
			{
				// New rows are removed, changed ones get their originals back.
				if (row.isInserting())
				{
					page.removeRow(row);
					notifyRowRemoved(row);
					bChanged = true;
				}
				else if (row.isChanged())
				{
					row.restoreOriginal();
					bChanged = true;
				}
			}
			
			if (bChanged)
			{
				// The view is rebuilt so the changed rows are filtered and sorted again.
				page.rebuildView();
			}
		}
		
		int index = selectedRow;
		MemDataPage page = getCurrentPage();
		
		// Selected by object if the row survived, else clamped to the old index.
		selectedRow = selected == null ? -1 : page.indexOf(selected);
		
		if (selectedRow < 0 && index >= 0)
		{
			selectedRow = Math.min(index, page.getVisibleCount() - 1);
		}
		
		fireEvent(ChangedType.AFTER_RESTORE, original);
		
		// Details follow when the selected row was restored or the selection moved.
		if (bSelectedRestored || selectedRow != index || currentRow() != selected)
		{
			notifyDetails(false);
		}
		
		// Only a real change of selection fires AFTER_ROW_SELECTED.
		if (selectedRow != index || currentRow() != selected)
		{
			fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		}
		
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveSelectedRow() throws ModelException
	{
		checkOpen();
		
		ChangeableDataRow row = currentRow();
		
		// the rows that delete hid from the page are stored with the selected row
		for (ChangeableDataRow deleted : getCurrentPage().getAllRows())
		{
			if (deleted.isDeleting())
			{
				storeRow(deleted);
			}
		}
		
		// The row itself is stored only when changed, after the editor value is saved.
		if (row != null && row.isChanged())
		{
			saveEditingControls();
			
			storeRow(row);
			
			notifyRepaintControls();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveAllRows() throws ModelException
	{
		checkOpen();
		
		saveEditingControls();
		
		boolean bStored = false;
		
		// A copy, since storing can re-key pages of a self-joined book.
		for (MemDataPage page : new ArrayList<MemDataPage>(pages.values()))
		{
			for (ChangeableDataRow row : page.getAllRows())
			{
				// Rows without a page are skipped.
				if (row.isChanged() && row.getDataPage() != null)
				{
					storeRow(row);
					bStored = true;
				}
			}
		}
		
		if (bStored)
		{
			notifyRepaintControls();
		}
	}

	/**
	 * Writes a changed row to the storage through the hooks and fires the events; while the row is stored, the book
	 * shows its values.
	 * 
	 * @param pRow the row
	 * @throws ModelException if storing fails
	 */
	protected void storeRow(ChangeableDataRow pRow) throws ModelException
	{
		MemDataPage page = pRow.getDataPage();
		// The selection is captured before storing so it can be found again after a re-sort.
		ChangeableDataRow selected = currentRow();
		int index = selectedRow;
		
		// The outer storing row is kept and put back, so a nested store leaves it in place.
		ChangeableDataRow oldStoring = storingRow;
		storingRow = pRow;
		
		try
		{
			if (pRow.isInserting())
			{
				// A new row that was deleted is dropped without calling the storage.
				if (pRow.isDeleting())
				{
					page.removeRow(pRow);
					notifyRowRemoved(pRow);
				}
				else
				{
					fireEvent(ChangedType.BEFORE_INSERTED, null);
					
					// The storage gets a copy of the values, in column order.
					Object[] result = executeInsert(pRow.getValuesCopy());
					
					if (result != null)
					{
						pRow.setValuesInternal(pRow.getColumnIndexes(null), adaptValues(result));
					}
					
					// Changes are cleared before the details are told, so they see a stored row
					// with its final keys.
					pRow.clearChanges();
					calculateRow(pRow);
					
					// Detail pages keyed by this row's identity move to its stored values.
					notifyRowStored(pRow);
					
					fireEvent(ChangedType.AFTER_INSERTED, null);
				}
			}
			else if (pRow.isDeleting())
			{
				IDataRow original = pRow.getOriginalDataRow();
				
				fireEvent(ChangedType.BEFORE_DELETED, original);
				
				// The original values identify the row in the storage; it leaves the page only if
				// this returns.
				executeDelete(pRow.getOriginalValues());
				
				page.removeRow(pRow);
				notifyRowRemoved(pRow);
				
				fireEvent(ChangedType.AFTER_DELETED, original);
			}
			else if (pRow.isUpdating())
			{
				IDataRow original = pRow.getOriginalDataRow();
				
				fireEvent(ChangedType.BEFORE_UPDATED, original);
				
				// The old values identify the row, the new values are written.
				Object[] result = executeUpdate(pRow.getOriginalValues(), pRow.getValuesCopy());
				
				if (result != null)
				{
					pRow.setValuesInternal(pRow.getColumnIndexes(null), adaptValues(result));
				}
				
				pRow.clearChanges();
				calculateRow(pRow);
				
				fireEvent(ChangedType.AFTER_UPDATED, original);
			}
		}
		finally
		{
			// Restored even when a hook throws; the row then keeps its marks.
			storingRow = oldStoring;
		}
		
		// A saved row is sorted to its place only if it is still in the page and sorting is done
		// in memory.
		if (page != null && pRow.getDataPage() == page && sortDataRowOnSave && sort != null && isSortInMemory())
		{
			page.sortView();
		}
		
		// The selection is found again by object when the stored page is the current one and
		// something was selected.
		if (page != null && page == currentPage && selected != null)
		{
			selectedRow = page.indexOf(selected);
			
			if (selectedRow < 0 && index >= 0)
			{
				// Clamped when the selected row left the page, e.g. index 4 with four visible rows
				// becomes 3.
				selectedRow = Math.min(index, page.getVisibleCount() - 1);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean hasChanges()
	{
		// Only loaded pages are asked; a page never made holds no changes.
		for (MemDataPage page : pages.values())
		{
			if (page.hasChanges())
			{
				return true;
			}
		}
		
		return false;
	}

	//****************************************************************
	// Reload, filter, sort and search
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public void reload() throws ModelException
	{
		checkOpen();
		
		// Pending row changes are saved before rows are dropped.
		saveIfDataRowLevel();
		
		// The previous row and its values let getRowAfterChange find it again after the refetch.
		ChangeableDataRow previous = currentRow();
		Object[] previousValues = previous == null ? null : previous.getValuesCopy();
		IDataRow original = previous == null ? null : createDataRow(null);
		
		fireEvent(ChangedType.BEFORE_RELOAD, original);
		
		if (hasStorage())
		{
			// All pages are dropped and fetched again on demand.
			pages.clear();
		}
		else
		{
			for (MemDataPage page : pages.values())
			{
				// Without storage the rows stay; only filter and sort are applied again.
				page.rebuildView();
			}
		}
		
		refreshSelection(previous, previousValues, false);
		
		// true, so details with storage drop their pages too.
		notifyDetails(true);
		fireEvent(ChangedType.AFTER_RELOAD, original);
		fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		notifyRepaintControls();
	}

	/**
	 * Finds the current page again and selects a row as the selection mode says.
	 * 
	 * @param pPrevious the previously selected row
	 * @param pPreviousValues its values
	 * @param pFilterChanged <code>true</code> if the filter changed
	 * @throws ModelException if fetching fails
	 */
	private void refreshSelection(ChangeableDataRow pPrevious, Object[] pPreviousValues, boolean pFilterChanged) throws ModelException
	{
		currentPage = null;
		selectedRow = -1;
		
		MemDataPage page;
		
		try
		{
			page = getCurrentPage();
		}
		catch (ModelException me)
		{
			// If the rows no longer hold the tree path, the book falls back to the root level; on
			// the root level the error is thrown on.
			if (treePath.length() == 0)
			{
				throw me;
			}
			
			treePath = TreePath.EMPTY;
			currentPage = null;
			page = getCurrentPage();
		}
		
		selectedRow = getRowAfterChange(page, pPrevious, pPreviousValues, pFilterChanged);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICondition getFilter()
	{
		return filter;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFilter(ICondition pFilter) throws ModelException
	{
		// A closed book just keeps the filter; it is applied when pages are made after open.
		if (!open)
		{
			filter = pFilter;
			return;
		}
		
		saveIfDataRowLevel();
		
		ChangeableDataRow previous = currentRow();
		Object[] previousValues = previous == null ? null : previous.getValuesCopy();
		IDataRow original = previous == null ? null : createDataRow(null);
		
		filter = pFilter;
		
		// A filter sent to the storage needs new fetches; an in-memory filter only rebuilds the
		// views.
		if (hasStorage() && !isFilterInMemory())
		{
			pages.clear();
		}
		else
		{
			for (MemDataPage page : pages.values())
			{
				page.rebuildView();
			}
		}
		
		// true lets CURRENT_ROW_DESELECTED deselect.
		refreshSelection(previous, previousValues, true);
		
		notifyDetails(false);
		fireEvent(ChangedType.AFTER_ROW_SELECTED, original);
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public SortDefinition getSort()
	{
		return sort;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSort(SortDefinition pSort) throws ModelException
	{
		if (!open)
		{
			sort = pSort;
			return;
		}
		
		saveIfDataRowLevel();
		
		ChangeableDataRow previous = currentRow();
		Object[] previousValues = previous == null ? null : previous.getValuesCopy();
		
		sort = pSort;
		
		if (hasStorage() && !isSortInMemory())
		{
			pages.clear();
		}
		else
		{
			for (MemDataPage page : pages.values())
			{
				// With storage but sorting in memory, the whole page is fetched so the sort covers
				// all rows.
				if (hasStorage() && sort != null)
				{
					page.fetchAll();
				}
				
				page.rebuildView();
			}
		}
		
		SelectionMode mode = selectionMode;
		
		try
		{
			// CURRENT_ROW keeps the selected row selected after re-sorting; the finally puts the
			// caller's mode back.
			selectionMode = SelectionMode.CURRENT_ROW;
			refreshSelection(previous, previousValues, false);
		}
		finally
		{
			selectionMode = mode;
		}
		
		// Details move only when another row is shown.
		if (currentRow() != previous)
		{
			notifyDetails(false);
		}
		
		// Listeners hear of the new order through AFTER_SORT_CHANGED, not AFTER_ROW_SELECTED.
		fireEvent(ChangedType.AFTER_SORT_CHANGED, null);
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public int searchNext(ICondition pCondition) throws ModelException
	{
		// Searches from row 0.
		return getCurrentPage().searchNext(pCondition, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	public int searchNext(ICondition pCondition, int pRowNum) throws ModelException
	{
		return getCurrentPage().searchNext(pCondition, pRowNum);
	}

	/**
	 * {@inheritDoc}
	 */
	public int searchPrevious(ICondition pCondition) throws ModelException
	{
		return getCurrentPage().searchPrevious(pCondition);
	}

	//****************************************************************
	// Properties
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public WriteBackIsolationLevel getWritebackIsolationLevel()
	{
		// Own level first, then that of the data source, else DATA_ROW; without any setting each
		// changed row is saved when it is left.
		if (writebackIsolationLevel != null)
		{
			return writebackIsolationLevel;
		}
		if (dataSource != null && dataSource.getWritebackIsolationLevel() != null)
		{
			return dataSource.getWritebackIsolationLevel();
		}
		
		return WriteBackIsolationLevel.DATA_ROW;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setWritebackIsolationLevel(WriteBackIsolationLevel pLevel)
	{
		writebackIsolationLevel = pLevel;
	}

	/**
	 * Gets whether this book has its own write back isolation level.
	 * 
	 * @return <code>true</code> if set
	 */
	public boolean isWritebackIsolationLevelSet()
	{
		return writebackIsolationLevel != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * Sets read only; when it turns on, the changes are saved first.
	 * 
	 * @param pReadOnly <code>true</code> if read only
	 * @throws ModelException if saving fails
	 */
	public void setReadOnly(boolean pReadOnly) throws ModelException
	{
		// Only the switch from writable to read only on an open book saves all rows first.
		if (pReadOnly && !readOnly && open)
		{
			saveAllRows();
		}
		
		setReadOnlyWithoutSave(pReadOnly);
	}

	/**
	 * Sets read only without saving the changes.
	 * 
	 * @param pReadOnly <code>true</code> if read only
	 */
	public void setReadOnlyWithoutSave(boolean pReadOnly)
	{
		// Repaints only on a real change.
		if (readOnly != pReadOnly)
		{
			readOnly = pReadOnly;
			notifyRepaintControls();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInsertEnabled()
	{
		return insertEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setInsertEnabled(boolean pInsertEnabled)
	{
		insertEnabled = pInsertEnabled;
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isUpdateEnabled()
	{
		return updateEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setUpdateEnabled(boolean pUpdateEnabled)
	{
		updateEnabled = pUpdateEnabled;
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeleteEnabled()
	{
		return deleteEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDeleteEnabled(boolean pDeleteEnabled)
	{
		deleteEnabled = pDeleteEnabled;
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInsertAllowed() throws ModelException
	{
		if (!open || readOnly || !insertEnabled)
		{
			return false;
		}
		
		// Insert needs a selected master row for a detail, as insert itself checks.
		return masterReference == null || isSelfJoined() || currentRowOf(masterReference.getReferencedDataBook()) != null;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isUpdateAllowed() throws ModelException
	{
		ChangeableDataRow row = currentRow();
		
		// A new row stays editable with update disabled, but not in a read-only book.
		return open && !readOnly && row != null && !row.isDeleting() && (updateEnabled || row.isInserting());
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeleteAllowed() throws ModelException
	{
		ChangeableDataRow row = currentRow();
		
		// A new row can be deleted even in a read-only book, matching delete.
		return open && row != null && !row.isDeleting() && (row.isInserting() || (!readOnly && deleteEnabled));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeleteCascade()
	{
		return deleteCascade;
	}

	/**
	 * Sets whether the rows of this detail book are deleted with their master row.
	 * 
	 * @param pDeleteCascade <code>true</code> to delete with the master
	 */
	public void setDeleteCascade(boolean pDeleteCascade)
	{
		deleteCascade = pDeleteCascade;
	}

	/**
	 * Gets whether saved rows are sorted to their place.
	 * 
	 * @return <code>true</code> if sorted on save
	 */
	public boolean isSortDataRowOnSave()
	{
		return sortDataRowOnSave;
	}

	/**
	 * Sets whether saved rows are sorted to their place.
	 * 
	 * @param pSortDataRowOnSave <code>true</code> to sort on save
	 */
	public void setSortDataRowOnSave(boolean pSortDataRowOnSave)
	{
		sortDataRowOnSave = pSortDataRowOnSave;
	}

	/**
	 * Gets whether a row is locked and fetched again before it is changed.
	 * 
	 * @return <code>true</code> if enabled
	 */
	public boolean isLockAndRefetchEnabled()
	{
		return lockAndRefetchEnabled;
	}

	/**
	 * Sets whether a row is locked and fetched again before it is changed (see {@link #executeLockAndRefetch}).
	 * 
	 * @param pEnabled <code>true</code> if enabled
	 */
	public void setLockAndRefetchEnabled(boolean pEnabled)
	{
		lockAndRefetchEnabled = pEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isAdditionalDataRowVisible()
	{
		return additionalDataRowVisible;
	}

	/**
	 * Sets whether an additional (summary) row is shown.
	 * 
	 * @param pVisible <code>true</code> if shown
	 */
	public void setAdditionalDataRowVisible(boolean pVisible)
	{
		additionalDataRowVisible = pVisible;
		notifyRepaintControls();
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getAdditionalDataRow() throws ModelException
	{
		if (additionalDataRow == null)
		{
			// Made once on first use and reused afterwards.
			additionalDataRow = createEmptyDataRow(null);
		}
		
		return additionalDataRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public IReadOnlyChecker getReadOnlyChecker()
	{
		return readOnlyChecker;
	}

	/**
	 * Sets the checker of read only cells.
	 * 
	 * @param pReadOnlyChecker the checker, or <code>null</code>
	 */
	public void setReadOnlyChecker(IReadOnlyChecker pReadOnlyChecker)
	{
		readOnlyChecker = pReadOnlyChecker;
		notifyRepaintControls();
	}

	/**
	 * Sets the checker of read only cells to a method of an object; the method takes the parameters of
	 * {@link IReadOnlyChecker#isReadOnly}.
	 * 
	 * @param pListener the object
	 * @param pMethodName the method name
	 */
	public void setReadOnlyChecker(Object pListener, String pMethodName)
	{
		// EventHandler builds an IReadOnlyChecker that calls the named method of the object.
		setReadOnlyChecker(new EventHandler<IReadOnlyChecker>(IReadOnlyChecker.class).createListener(pListener, pMethodName));
	}

	/**
	 * Gets the row calculator.
	 * 
	 * @return the calculator, or <code>null</code>
	 */
	public IRowCalculator getRowCalculator()
	{
		return rowCalculator;
	}

	/**
	 * Sets the row calculator; the fetched rows are calculated again.
	 * 
	 * @param pRowCalculator the calculator, or <code>null</code>
	 * @throws ModelException if the calculation fails
	 */
	public void setRowCalculator(IRowCalculator pRowCalculator) throws ModelException
	{
		rowCalculator = pRowCalculator;
		
		if (rowCalculator != null)
		{
			// Every loaded row is calculated again with the new calculator; setting null leaves
			// calculated values as they are.
			for (MemDataPage page : new ArrayList<MemDataPage>(pages.values()))
			{
				for (ChangeableDataRow row : page.getAllRows())
				{
					calculateRow(row);
				}
			}
		}
		
		notifyRepaintControls();
	}

	/**
	 * Sets the row calculator to a method of an object; the method takes the parameters of
	 * {@link IRowCalculator#calculateRow}.
	 * 
	 * @param pListener the object
	 * @param pMethodName the method name
	 * @throws ModelException if the calculation fails
	 */
	public void setRowCalculator(Object pListener, String pMethodName) throws ModelException
	{
		// EventHandler builds an IRowCalculator that calls the named method of the object.
		setRowCalculator(new EventHandler<IRowCalculator>(IRowCalculator.class).createListener(pListener, pMethodName));
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDispatchEventsEnabled()
	{
		return dispatchEventsEnabled;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDispatchEventsEnabled(boolean pEnabled)
	{
		dispatchEventsEnabled = pEnabled;
	}

	//****************************************************************
	// Events
	//****************************************************************

	/**
	 * Fires a data book event.
	 * 
	 * @param pType the kind of change
	 * @param pOriginalRow the row before the change, or <code>null</code>
	 * @throws ModelException if a listener fails
	 */
	protected void fireEvent(ChangedType pType, IDataRow pOriginalRow) throws ModelException
	{
		// With events off nothing fires, not even BEFORE events whose listeners could stop a
		// change.
		if (!dispatchEventsEnabled)
		{
			return;
		}
		
		DataBookHandler handler = handlers.get(pType);
		
		// No event object is made when nobody listens.
		if (handler != null && handler.getListenerCount() > 0)
		{
			handler.dispatchEvent(new DataBookEvent(this, pType, pOriginalRow));
		}
	}

	/**
	 * Gets (or makes) the handler of a kind of change.
	 * 
	 * @param pType the kind of change
	 * @return the handler
	 */
	private DataBookHandler handler(ChangedType pType)
	{
		// Handlers are made on first request, so listeners can be added before any event fires.
		DataBookHandler handler = handlers.get(pType);
		
		if (handler == null)
		{
			handler = new DataBookHandler();
			handlers.put(pType, handler);
		}
		
		return handler;
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventBeforeRowSelected()
	{
		return handler(ChangedType.BEFORE_ROW_SELECTED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterRowSelected()
	{
		return handler(ChangedType.AFTER_ROW_SELECTED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventBeforeInserting()
	{
		return handler(ChangedType.BEFORE_INSERTING);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterInserting()
	{
		return handler(ChangedType.AFTER_INSERTING);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterInserted()
	{
		return handler(ChangedType.AFTER_INSERTED);
	}

	/**
	 * Gets the handler of the before inserted event.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeInserted()
	{
		return handler(ChangedType.BEFORE_INSERTED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterUpdating()
	{
		return handler(ChangedType.AFTER_UPDATING);
	}

	/**
	 * Gets the handler of the before updating event.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeUpdating()
	{
		return handler(ChangedType.BEFORE_UPDATING);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterUpdated()
	{
		return handler(ChangedType.AFTER_UPDATED);
	}

	/**
	 * Gets the handler of the before updated event.
	 * 
	 * @return the handler
	 */
	public DataBookHandler eventBeforeUpdated()
	{
		return handler(ChangedType.BEFORE_UPDATED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventBeforeDeleting()
	{
		return handler(ChangedType.BEFORE_DELETING);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterDeleting()
	{
		return handler(ChangedType.AFTER_DELETING);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventBeforeDeleted()
	{
		return handler(ChangedType.BEFORE_DELETED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterDeleted()
	{
		return handler(ChangedType.AFTER_DELETED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventBeforeRestore()
	{
		return handler(ChangedType.BEFORE_RESTORE);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterRestore()
	{
		return handler(ChangedType.AFTER_RESTORE);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventBeforeReload()
	{
		return handler(ChangedType.BEFORE_RELOAD);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterReload()
	{
		return handler(ChangedType.AFTER_RELOAD);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterColumnSelected()
	{
		return handler(ChangedType.AFTER_COLUMN_SELECTED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventAfterSortChanged()
	{
		return handler(ChangedType.AFTER_SORT_CHANGED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventOpened()
	{
		return handler(ChangedType.OPENED);
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBookHandler eventClosed()
	{
		return handler(ChangedType.CLOSED);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return getClass().getSimpleName() + "[" + name + ", row " + selectedRow + (open ? "" : ", closed") + "]";
	}

	//****************************************************************
	// Page keys
	//****************************************************************

	/**
	 * The key of a page: its kind and the values (or the identity of a new row) it belongs to.
	 */
	private static final class PageKey
	{
		/** the kind. */
		private final String kind;
		
		/** the values, or the identity of a new row. */
		private final Object id;

		/**
		 * Creates a key.
		 * 
		 * @param pKind the kind
		 * @param pId the values, or the identity of a new row
		 */
		private PageKey(String pKind, Object pId)
		{
			kind = pKind;
			id = pId;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object pObject)
		{
			// Kind and id must both be equal; ids are strings, lists compared by content, or
			// IdentityRef compared by row object.
			return pObject instanceof PageKey && kind.equals(((PageKey)pObject).kind) && id.equals(((PageKey)pObject).id);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode()
		{
			// Consistent with equals; ids are never null, as both places that make keys pass a
			// string, a list or an IdentityRef.
			return kind.hashCode() * 31 + id.hashCode();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return kind + ":" + id;
		}
	}
	
	/**
	 * The identity of a new row (its key values are not known before it is stored).
	 */
	private static final class IdentityRef
	{
		/** the row. */
		private final IDataRow row;

		/**
		 * Creates an identity.
		 * 
		 * @param pRow the row
		 */
		private IdentityRef(IDataRow pRow)
		{
			row = pRow;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean equals(Object pObject)
		{
			// Equal only for the same row object, so two refs to one new row find the same page.
			return pObject instanceof IdentityRef && ((IdentityRef)pObject).row == row;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public int hashCode()
		{
			// The identity hash matches equality by reference, whatever the row's own equals does.
			return System.identityHashCode(row);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String toString()
		{
			return "new row " + System.identityHashCode(row);
		}
	}

}	// MemDataBook
