/*
 * Base for views that edit a many-to-many assignment data book: its master reference leads to the
 * assignees, and a linked column leads to the selection list whose rows can be assigned.
 * setDataBook registers the control with the data book, and changes go through notifyRepaint,
 * which schedules one deferred doRepaintImmediate for any number of requests. Unless they are set
 * explicitly, the selection reference, display column and equality condition are derived from the
 * data book's metadata, and subclasses use them to match selection rows to assignment rows.
 */
package com.obnodor.apps.components;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.container.UIPanel;
import jvx.rad.genui.layout.UIBorderLayout;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.condition.And;
import jvx.rad.model.condition.Equals;
import jvx.rad.model.condition.ICondition;
import jvx.rad.model.reference.ReferenceDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.celleditor.ILinkedCellEditor;
import jvx.rad.ui.container.IPanel;
import jvx.rad.util.ExceptionHandler;

/**
 * An <code>AbstractAssignmentControl</code> edits an assignment (n:m) data book: a detail of the
 * assignees (its master) with a link to the selection list (the referenced data book of the
 * selection reference). Subclasses build their view in {@link #installComponent()} and fill it in
 * {@link #doRepaintImmediate()}.
 */
public abstract class AbstractAssignmentControl extends UIComponent<IPanel> implements ITableControl
{
	//****************************************************************
	// Members
	//****************************************************************

	/** The assignment data book. */
	private transient IDataBook dataBook;

	/** The explicitly set selection reference. */
	private transient ReferenceDefinition selectionReference;

	/** The explicitly set display column. */
	private String selectionDisplayColumn;

	/** The additional condition for the selection list. */
	private transient ICondition additionalCondition;

	/** Whether assignment errors are shown to the user. */
	private boolean showAssignmentExceptions = true;

	/** Whether the selection list is sorted by the display column. */
	private boolean sortByColumnName = true;

	/** Whether repaints are ignored. */
	private transient boolean ignoreRepaint = false;

	/** Whether the next repaint request is the first after the last repaint. */
	private transient boolean firstNotifyRepaintCall = true;

	//****************************************************************
	// Initialization
	//****************************************************************

	/**
	 * Creates a new instance of <code>AbstractAssignmentControl</code>. Subclasses add their view to
	 * the panel <code>uiResource</code>.
	 */
	protected AbstractAssignmentControl()
	{
		super(new UIPanel(new UIBorderLayout()));

		// The cast needs uiResource to be a UIPanel; otherwise it throws a ClassCastException.
		setUIComponent((UIPanel)uiResource);
	}

	//****************************************************************
	// Abstract methods
	//****************************************************************

	/**
	 * Fills the view from the assignment data book.
	 *
	 * @throws Throwable if filling fails
	 */
	public abstract void doRepaintImmediate() throws Throwable;

	//****************************************************************
	// Interface implementation
	//****************************************************************

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}

	/**
	 * Sets the assignment data book. The view is uninstalled from the old book and installed for
	 * the new one.
	 *
	 * @param pDataBook the assignment data book
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		if (dataBook != null)
		{
			// Unregistering happens before the field changes, because uninstallComponent works on
			// the current dataBook.
			uninstallComponent();
		}

		dataBook = pDataBook;

		if (dataBook != null)
		{
			try
			{
				// A failing install is handed to ExceptionHandler rather than thrown; the new data
				// book stays set, and a repaint is still requested.
				installComponent();
			}
			catch (ModelException me)
			{
				ExceptionHandler.raise(me);
			}
		}

		// For a null data book this request is dropped, since notifyRepaint needs a data book.
		notifyRepaint();
	}

	/**
	 * Repaints the view later, once for all requests until the repaint is done.
	 */
	public void notifyRepaint()
	{
		// Requests made while repaints are ignored are dropped, not deferred. The flag merges
		// bursts: if three rows change before the scheduled task runs, only the first call
		// schedules it and the other two do nothing.
		if (!ignoreRepaint && firstNotifyRepaintCall && dataBook != null)
		{
			firstNotifyRepaintCall = false;

			invokeLater(new Runnable()
			{
				/**
				 * Repaints the view.
				 */
				public void run()
				{
					try
					{
						// The data book was checked only when the task was scheduled, so it may
						// have been replaced or set to null by now.
						doRepaintImmediate();
					}
					catch (Throwable th)
					{
						ExceptionHandler.raise(th);
					}
					finally
					{
						// Resetting in finally keeps repaints possible after a failed one; without
						// it every later request would be skipped.
						firstNotifyRepaintCall = true;
					}
				}
			});
		}
	}

	/**
	 * The assignments are written immediately, so there is nothing to save.
	 *
	 * @throws ModelException never
	 */
	public void saveEditing() throws ModelException
	{
		// assignments are written when they are changed
	}

	/**
	 * The assignments are written immediately, so there is nothing to cancel.
	 */
	public void cancelEditing()
	{
		// assignments are written when they are changed
	}

	//****************************************************************
	// User-defined methods
	//****************************************************************

	/**
	 * Installs the control for the data book: the control becomes a control of the data book.
	 *
	 * @throws ModelException if the data book can't be accessed
	 */
	protected void installComponent() throws ModelException
	{
		if (dataBook != null)
		{
			// removeControl in uninstallComponent undoes this registration, so an override should
			// keep both in step.
			dataBook.addControl(this);
		}
	}

	/**
	 * Uninstalls the control from the data book.
	 */
	protected void uninstallComponent()
	{
		if (dataBook != null)
		{
			dataBook.removeControl(this);
		}
	}

	/**
	 * Sets whether repaints are ignored, e.g. while the control changes the data book itself.
	 *
	 * @param pIgnore <code>true</code> to ignore repaints
	 */
	protected void setIgnoreRepaint(boolean pIgnore)
	{
		// Nothing catches up when the flag is cleared, so a repaint has to be requested with
		// notifyRepaint afterwards.
		ignoreRepaint = pIgnore;
	}

	/**
	 * Gets whether repaints are ignored.
	 *
	 * @return <code>true</code> if repaints are ignored
	 */
	protected boolean isIgnoreRepaint()
	{
		return ignoreRepaint;
	}

	/**
	 * Sets whether the next repaint request schedules a repaint. It is set after the view was
	 * rebuilt, so that later changes repaint again.
	 *
	 * @param pFirst <code>true</code> if the next request schedules a repaint
	 */
	protected void setFirstNotifyRepaintCall(boolean pFirst)
	{
		// Setting true while a repaint is queued lets a second one be scheduled; setting false
		// blocks notifyRepaint until something sets it true again, as the scheduled task does when
		// it finishes.
		firstNotifyRepaintCall = pFirst;
	}

	/**
	 * Gets the assignees: the master data book of the assignment data book.
	 *
	 * @return the assignees or <code>null</code>
	 */
	public IDataBook getAssignees()
	{
		if (dataBook != null && dataBook.getMasterReference() != null)
		{
			return dataBook.getMasterReference().getReferencedDataBook();
		}

		return null;
	}

	/**
	 * Sets the selection reference explicitly.
	 *
	 * @param pReference the reference from the assignment data book to the selection list, or
	 *                   <code>null</code> to use the link reference of the assignment data book
	 */
	public void setSelectionReference(ReferenceDefinition pReference)
	{
		// Unlike setAdditionalCondition, this requests no repaint; the change shows at the next
		// one.
		selectionReference = pReference;
	}

	/**
	 * Gets the selection reference: the explicitly set reference, or the link reference of the
	 * first linked column of the assignment data book that is not linked to the master.
	 *
	 * @return the reference or <code>null</code>
	 */
	public ReferenceDefinition getSelectionReference()
	{
		// An explicit reference always wins; otherwise the reference is derived anew on every
		// call.
		if (selectionReference != null || dataBook == null)
		{
			return selectionReference;
		}

		ReferenceDefinition refMaster = dataBook.getMasterReference();
		// Columns that carry the master link are skipped, since they point to the assignees rather
		// than to the selection list.
		List<String> masterColumns = refMaster == null ? new ArrayList<String>() : Arrays.asList(refMaster.getColumnNames());

		for (ColumnDefinition coldef : dataBook.getRowDefinition().getColumnDefinitions())
		{
			if (!masterColumns.contains(coldef.getName()))
			{
				ICellEditor editor = coldef.getDataType().getCellEditor();

				if (editor instanceof ILinkedCellEditor)
				{
					ReferenceDefinition ref = ((ILinkedCellEditor)editor).getLinkReference();

					// A reference to the master's data book is skipped too. Example: with columns
					// USER_ID (master link to USERS) and ROLE_ID (linked to ROLES), the ROLE_ID
					// reference is returned; the first such column in row definition order wins.
					if (ref != null && ref.getReferencedDataBook() != null && (refMaster == null || ref.getReferencedDataBook() != refMaster.getReferencedDataBook()))
					{
						return ref;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Sets the display column explicitly.
	 *
	 * @param pColumnName a referenced column of the selection reference
	 */
	public void setSelectionDisplayColumn(String pColumnName)
	{
		selectionDisplayColumn = pColumnName;
	}

	/**
	 * Gets the display column: a referenced column of the selection reference. Without an
	 * explicitly set column it is the display column of the link cell editor, or the first
	 * referenced column that is no primary key column of the selection list.
	 *
	 * @return the referenced column name or <code>null</code>
	 */
	public String getSelectionDisplayColumn()
	{
		if (selectionDisplayColumn != null)
		{
			return selectionDisplayColumn;
		}

		ReferenceDefinition ref = getSelectionReference();

		if (ref == null)
		{
			return null;
		}

		List<String> referenced = Arrays.asList(ref.getReferencedColumnNames());

		if (dataBook != null)
		{
			try
			{
				// Only the cell editor of the reference's first local column is asked, and its
				// display column is used only if it is one of the referenced columns.
				ICellEditor editor = dataBook.getRowDefinition().getColumnDefinition(ref.getColumnNames()[0]).getDataType().getCellEditor();

				if (editor instanceof ILinkedCellEditor)
				{
					String sDisplay = ((ILinkedCellEditor)editor).getDisplayReferencedColumnName();

					if (sDisplay != null && referenced.contains(sDisplay))
					{
						return sDisplay;
					}
				}
			}
			catch (ModelException me)
			{
				// A missing column definition is passed to debug, and the primary key fallback
				// below decides.
				debug(me);
			}
		}

		String[] pk = ref.getReferencedDataBook().getRowDefinition().getPrimaryKeyColumnNames();
		List<String> pkColumns = pk == null ? new ArrayList<String>() : Arrays.asList(pk);

		// Example: referenced columns ID and NAME with primary key ID give NAME. A null primary
		// key list counts as empty, so the first referenced column is taken.
		for (String sColumn : referenced)
		{
			if (!pkColumns.contains(sColumn))
			{
				return sColumn;
			}
		}

		// Reached only when every referenced column is a primary key column, e.g. just ID, which
		// is then returned.
		return referenced.get(referenced.size() - 1);
	}

	/**
	 * Creates the condition that finds the assignment of a row of the selection list (or a copy
	 * with the same columns) in the assignment data book. It compares the key columns of the
	 * selection reference, or all referenced columns without primary key.
	 *
	 * @param pDataRow the row of the selection list
	 * @return the condition for the assignment data book
	 * @throws ModelException if the values can't be read
	 */
	protected ICondition createAssignmentEqualsCondition(IDataRow pDataRow) throws ModelException
	{
		// Needs a selection reference; columns[i] is the local column that refers to
		// referenced[i].
		ReferenceDefinition ref = getSelectionReference();

		String[] columns = ref.getColumnNames();
		String[] referenced = ref.getReferencedColumnNames();

		String[] pk = ref.getReferencedDataBook().getRowDefinition().getPrimaryKeyColumnNames();
		List<String> pkColumns = pk == null ? new ArrayList<String>() : Arrays.asList(pk);

		boolean bUsePk = false;

		// If any referenced column is a primary key column, only primary key columns are compared;
		// otherwise all referenced columns are.
		for (String sColumn : referenced)
		{
			if (pkColumns.contains(sColumn))
			{
				bUsePk = true;
			}
		}

		And and = new And();

		for (int i = 0; i < referenced.length; i++)
		{
			if (!bUsePk || pkColumns.contains(referenced[i]))
			{
				// Example: local ROLE_ID and ROLE_NAME referring to ID and NAME, with primary key
				// ID, give only ROLE_ID equals the row's ID value.
				and.and(new Equals(columns[i], pDataRow.getValue(referenced[i]), false));
			}
		}

		return and;
	}

	/**
	 * Writes the assignment data book with the write back isolation level of its data source.
	 */
	protected void doSetDatasourceWriteBackIsolationLevel()
	{
		if (dataBook != null && dataBook.getDataSource() != null)
		{
			// Copies the level of the data source onto the data book; nothing is written here, and
			// without a data source nothing changes.
			dataBook.setWritebackIsolationLevel(dataBook.getDataSource().getWritebackIsolationLevel());
		}
	}

	/**
	 * Sets the additional condition for the selection list.
	 *
	 * @param pCondition the condition
	 */
	public void setAdditionalCondition(ICondition pCondition)
	{
		additionalCondition = pCondition;

		// The condition applies to the selection list, so the view is rebuilt to reflect it.
		notifyRepaint();
	}

	/**
	 * Gets the additional condition for the selection list.
	 *
	 * @return the condition
	 */
	public ICondition getAdditionalCondition()
	{
		return additionalCondition;
	}

	/**
	 * Sets whether assignment errors are shown to the user, or only logged.
	 *
	 * @param pShow <code>true</code> to show the errors
	 */
	public void setShowAssignmentExceptions(boolean pShow)
	{
		showAssignmentExceptions = pShow;
	}

	/**
	 * Gets whether assignment errors are shown to the user.
	 *
	 * @return <code>true</code> if the errors are shown
	 */
	public boolean isShowAssignmentExceptions()
	{
		return showAssignmentExceptions;
	}

	/**
	 * Sets whether the selection list is sorted by the display column.
	 *
	 * @param pSort <code>true</code> to sort
	 */
	public void setSortByColumnName(boolean pSort)
	{
		// Like the other selection settings except the condition, this takes effect at the next
		// repaint.
		sortByColumnName = pSort;
	}

	/**
	 * Gets whether the selection list is sorted by the display column.
	 *
	 * @return <code>true</code> if sorted
	 */
	public boolean isSortByColumnName()
	{
		return sortByColumnName;
	}
}
