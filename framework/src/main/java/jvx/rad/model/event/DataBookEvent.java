/*
 * Carries one change notice of a data book: the book, the kind of change from ChangedType, an
 * optional row as it was before the change, and the selected row index read from the book when the
 * event is built. The kinds come in BEFORE_/AFTER_ pairs around the same step, and the -ING and
 * -ED kinds tell a change in memory apart from its storing. All fields are set once in the
 * constructor and only read afterwards.
 */
package jvx.rad.model.event;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;

/**
 * Tells what happened to a data book: the book, the kind of change and the row as it was before the change.
 */
public class DataBookEvent
{
	/**
	 * The kinds of changes of a data book.
	 */
	public enum ChangedType
	{
		/** Before another row gets selected. */
		BEFORE_ROW_SELECTED,
		/** After another row got selected. */
		AFTER_ROW_SELECTED,
		/** Before a row gets inserted. */
		BEFORE_INSERTING,
		/** After a row got inserted (not yet stored). */
		AFTER_INSERTING,
		/** Before an inserted row gets stored. */
		BEFORE_INSERTED,
		/** After an inserted row got stored. */
		AFTER_INSERTED,
		/** Before a row gets changed. */
		BEFORE_UPDATING,
		/** After a row got changed (not yet stored). */
		AFTER_UPDATING,
		/** Before a changed row gets stored. */
		BEFORE_UPDATED,
		/** After a changed row got stored. */
		AFTER_UPDATED,
		/** Before a row gets deleted. */
		BEFORE_DELETING,
		/** After a row got marked deleted (not yet stored). */
		AFTER_DELETING,
		/** Before a deleted row gets removed from the storage. */
		BEFORE_DELETED,
		/** After a deleted row got removed from the storage. */
		AFTER_DELETED,
		/** Before the changes of a row get dropped. */
		BEFORE_RESTORE,
		/** After the changes of a row got dropped. */
		AFTER_RESTORE,
		/** Before the rows get reloaded. */
		BEFORE_RELOAD,
		/** After the rows got reloaded. */
		AFTER_RELOAD,
		/** After another column got selected. */
		AFTER_COLUMN_SELECTED,
		/** After the sort order changed. */
		AFTER_SORT_CHANGED,
		/** After the data book got opened. */
		OPENED,
		/** After the data book got closed. */
		CLOSED
	}
	
	/** the changed data book. */
	private IDataBook changedDataBook;
	
	/** the kind of change. */
	private ChangedType changedType;
	
	/** the row as it was before the change. */
	private IDataRow originalDataRow;
	
	/** the selected row when the event was created. */
	private int newSelectedRow;

	/**
	 * Creates an event without an original row.
	 * 
	 * @param pChangedDataBook the changed data book
	 * @param pChangedType the kind of change
	 */
	public DataBookEvent(IDataBook pChangedDataBook, ChangedType pChangedType)
	{
		// For kinds that have no original row to pass.
		this(pChangedDataBook, pChangedType, null);
	}

	/**
	 * Creates an event.
	 * 
	 * @param pChangedDataBook the changed data book
	 * @param pChangedType the kind of change
	 * @param pOriginalDataRow the row as it was before the change
	 */
	public DataBookEvent(IDataBook pChangedDataBook, ChangedType pChangedType, IDataRow pOriginalDataRow)
	{
		changedDataBook = pChangedDataBook;
		changedType = pChangedType;
		originalDataRow = pOriginalDataRow;
		// The index is read now, so a listener sees the selection as it was when the event was
		// created, not when it is handled; without a book the index is -1.
		newSelectedRow = pChangedDataBook == null ? -1 : pChangedDataBook.getSelectedRow();
	}

	/**
	 * Gets the changed data book.
	 * 
	 * @return the data book
	 */
	public IDataBook getChangedDataBook()
	{
		return changedDataBook;
	}

	/**
	 * Gets the kind of change.
	 * 
	 * @return the changed type
	 */
	public ChangedType getChangedType()
	{
		return changedType;
	}

	/**
	 * Gets the row as it was before the change (e.g. the previously selected row or the old values).
	 * 
	 * @return the original row, or <code>null</code>
	 */
	public IDataRow getOriginalDataRow()
	{
		return originalDataRow;
	}

	/**
	 * Gets the selected row of the data book when the event happened.
	 * 
	 * @return the selected row index
	 */
	public int getNewSelectedRow()
	{
		// The value comes from getSelectedRow at construction, so whether it is the row before or
		// after a selection change depends on when the caller builds the event.
		return newSelectedRow;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		// A missing book shows as null instead of failing on getName.
		return "DataBookEvent[" + changedType + ", " + (changedDataBook == null ? null : changedDataBook.getName()) + "]";
	}

}	// DataBookEvent
