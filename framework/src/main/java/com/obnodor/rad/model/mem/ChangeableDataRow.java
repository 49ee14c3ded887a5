/*
 * Extends the detached row with the change state that a memory data page keeps for each row:
 * inserting, updating and deleting flags plus a snapshot of the values before the first change.
 * The package-private setters are called by the page and data book in order as a row is changed,
 * stored or reverted, and clearChanges or restoreOriginal end the cycle. Public value setting goes
 * through the data book of the page so the book can mark the row and notify its listeners, while
 * setValuesQuietly writes directly without changing the state.
 */
package com.obnodor.rad.model.mem;

import java.util.Arrays;

import jvx.rad.model.IChangeableDataRow;
import jvx.rad.model.IDataRow;
import jvx.rad.model.IRowDefinition;
import jvx.rad.model.ModelException;

/**
 * A row of a {@link MemDataPage}. It keeps its state (inserting, updating, deleting) and its values before the
 * change. Setting values goes through the data book, so the row gets marked updating like the selected row does.
 */
public class ChangeableDataRow extends DataRow implements IChangeableDataRow
{
	/** the page of the row. */
	private MemDataPage page;
	
	/** inserted but not stored. */
	private boolean inserting;
	
	/** changed but not stored. */
	private boolean updating;
	
	/** deleted but not removed from the storage. */
	private boolean deleting;
	
	/** the values before the change. */
	private Object[] originalValues;

	/**
	 * Creates a row of a page.
	 * 
	 * @param pRowDefinition the row definition
	 * @param pPage the page
	 * @param pValues the values by column index (taken over)
	 */
	protected ChangeableDataRow(IRowDefinition pRowDefinition, MemDataPage pPage, Object[] pValues)
	{
		// The values array is used as it is, not copied, so the caller must not keep changing it.
		super(pRowDefinition, pValues);
		
		page = pPage;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getOriginalDataRow()
	{
		// The snapshot is cloned so changes to the returned row cannot alter the stored originals;
		// an unchanged row returns a copy of its current values.
		return new DataRow(rowDefinition, originalValues != null ? originalValues.clone() : getValuesCopy());
	}

	/**
	 * Gets the values before the change (the current values without change), by column index.
	 * 
	 * @return the original values
	 */
	protected Object[] getOriginalValues()
	{
		return originalValues != null ? originalValues.clone() : getValuesCopy();
	}

	/**
	 * {@inheritDoc}
	 */
	public MemDataPage getDataPage()
	{
		return page;
	}

	/**
	 * Moves the row to another page.
	 * 
	 * @param pPage the page
	 */
	void setDataPage(MemDataPage pPage)
	{
		page = pPage;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getRowIndex()
	{
		// A row without a page has no position and reports -1.
		return page == null ? -1 : page.indexOf(this);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isInserting()
	{
		return inserting;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isUpdating()
	{
		// The updating flag can stay set while inserting or deleting; those states take precedence
		// in the answer, but toString shows the raw flags.
		return updating && !inserting && !deleting;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isDeleting()
	{
		return deleting;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isChanged()
	{
		return inserting || updating || deleting;
	}

	/**
	 * Marks the row as inserted.
	 */
	void setInserting()
	{
		inserting = true;
	}

	/**
	 * Marks the row as changed and remembers its values before the change.
	 */
	void setUpdating()
	{
		// Only the first update takes a snapshot, so repeated edits keep the values from before
		// the first one; an inserted row gets no snapshot because it has no stored values.
		if (!inserting && !updating)
		{
			originalValues = getValuesCopy();
			updating = true;
		}
	}

	/**
	 * Marks the row as deleted and remembers its values before any change.
	 */
	void setDeleting()
	{
		// A row that was updated before being deleted keeps its pre-update snapshot, so restoring
		// it brings back the stored values.
		if (originalValues == null)
		{
			originalValues = getValuesCopy();
		}
		
		deleting = true;
	}

	/**
	 * Takes the current values as stored: the row is no longer changed.
	 */
	void clearChanges()
	{
		inserting = false;
		updating = false;
		deleting = false;
		// Dropping the snapshot makes getOriginalValues report the current values from now on.
		originalValues = null;
	}

	/**
	 * Goes back to the values before the change.
	 */
	void restoreOriginal()
	{
		if (originalValues != null)
		{
			// The snapshot array becomes the live values; clearChanges then drops the reference,
			// so the two are never shared afterwards.
			values = originalValues;
		}
		
		clearChanges();
	}

	/**
	 * Sets values through the data book: the row gets marked updating and the book's listeners are told when it is the
	 * selected row.
	 * 
	 * @param pColumnNames the column names, <code>null</code> for all
	 * @param pValues the values
	 * @throws ModelException if the values can not be set
	 */
	@Override
	public void setValues(String[] pColumnNames, Object[] pValues) throws ModelException
	{
		if (page == null)
		{
			// Without a page there is no data book, so the plain row logic sets the values and
			// fires the row's own events.
			super.setValues(pColumnNames, pValues);
		}
		else
		{
			// The book decides how the row gets marked and which listeners are told.
			page.getDataBook().setValuesOfRow(this, pColumnNames, pValues);
		}
	}

	/**
	 * Sets values without marking the row changed (used while calculating a row).
	 * 
	 * @param pColumnNames the column names
	 * @param pValues the values
	 * @throws ModelException if a column does not exist or a value does not fit
	 */
	void setValuesQuietly(String[] pColumnNames, Object[] pValues) throws ModelException
	{
		int[] indexes = getColumnIndexes(pColumnNames);
		
		// Values are still converted and checked, but no events fire, no controls repaint and no
		// flag or snapshot changes.
		setValuesInternal(indexes, convertValues(indexes, pValues));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString()
	{
		return super.toString() + (inserting ? " I" : "") + (updating ? " U" : "") + (deleting ? " D" : "") 
		       + (originalValues != null ? " original=" + Arrays.toString(originalValues) : "");
	}

}	// ChangeableDataRow
