/*
 * Binds one column of a data row to a cell editor's component. Setting the row, the column or the
 * cell editor always reinstalls the editor. The installation removes the old handler and
 * component, picks the editor (explicit, then the column's data type, then getDefaultCellEditor),
 * creates a handler and adds the handler's component. The editor registers itself as a control of
 * the row, and repaint notifications reach the handler on the event thread. Edit start and
 * completion track editingActive; completion saves or cancels through the handler and may save the
 * row of a data book.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.util.ExceptionHandler;

/**
 * An editor for one column of a data row: it shows the component of a cell editor, registers itself as
 * control of the data row, and writes the value back when editing is complete (and, if saving is
 * immediate, saves the row of a data book).
 */
public class JVxEditor extends JPanel implements IEditorControl, ICellEditorListener, Runnable
{
	/** the data row. */
	private IDataRow dataRow;

	/** the column name. */
	private String columnName;

	/** the cell editor set explicitly. */
	private ICellEditor cellEditor;

	/** the handler of the installed cell editor. */
	private ICellEditorHandler cellEditorHandler;

	/** whether the row is saved after each edit. */
	private boolean savingImmediate;

	/** whether the user is editing the value. */
	private boolean editingActive;

	/** whether a repaint is already queued. */
	private boolean repaintQueued;

	/**
	 * Creates an editor.
	 */
	public JVxEditor()
	{
		super(new BorderLayout());

		setOpaque(false);
	}

	/**
	 * Gets the cell editor for a value class when neither the editor nor the column's data type has one.
	 *
	 * @param pClass the value class
	 * @return the cell editor or <code>null</code>
	 */
	protected ICellEditor getDefaultCellEditor(Class<?> pClass)
	{
		// Hook for subclasses; by default, a column whose data type has no editor shows nothing.
		return null;
	}

	/**
	 * Gets the cell editor that is used: the one set, the one of the column's data type or the default.
	 *
	 * @return the cell editor or <code>null</code>
	 */
	protected ICellEditor getUsedCellEditor()
	{
		if (cellEditor != null)
		{
			return cellEditor;
		}

		if (dataRow != null && columnName != null)
		{
			try
			{
				ColumnDefinition column = dataRow.getRowDefinition().getColumnDefinition(columnName);

				ICellEditor editor = column.getDataType().getCellEditor();

				// The data type's own editor wins over the default for its value class.
				return editor != null ? editor : getDefaultCellEditor(column.getDataType().getTypeClass());
			}
			catch (ModelException me)
			{
				// A column that the row definition cannot resolve yields no editor, and
				// installEditor then leaves the panel empty.
				return null;
			}
		}

		return null;
	}

	/**
	 * Installs the handler of the used cell editor for the current data row and column.
	 */
	protected void installEditor()
	{
		// Uninstalls first, so there is never more than one handler or child component, even if
		// the new editor is null.
		uninstallEditor();

		ICellEditor editor = getUsedCellEditor();

		if (editor != null && dataRow != null && columnName != null)
		{
			// The handler is bound to this editor, the current row and the column name. It stays
			// in use until the next install or uninstall.
			cellEditorHandler = editor.createCellEditorHandler(this, dataRow, columnName);

			Object comp = cellEditorHandler.getCellEditorComponent();

			// Only AWT components are added; any other component object is ignored.
			if (comp instanceof Component)
			{
				add((Component)comp, BorderLayout.CENTER);
			}
		}

		revalidate();
		repaint();
	}

	/**
	 * Removes the handler of the cell editor.
	 */
	protected void uninstallEditor()
	{
		if (cellEditorHandler != null)
		{
			cellEditorHandler.uninstallEditor();
			cellEditorHandler = null;
		}

		removeAll();
	}

	/**
	 * Whether the user is editing the value.
	 *
	 * @return <code>true</code> between the start and the completion of an edit
	 */
	public boolean isEditing()
	{
		return editingActive;
	}

	/**
	 * Gets the handler of the installed cell editor.
	 *
	 * @return the handler or <code>null</code>
	 */
	public ICellEditorHandler getCellEditorHandler()
	{
		return cellEditorHandler;
	}

	/**
	 * Gets the cell editor set explicitly.
	 *
	 * @return the cell editor or <code>null</code>
	 */
	public ICellEditor getCellEditor()
	{
		return cellEditor;
	}

	/**
	 * Sets the cell editor; <code>null</code> uses the editor of the column's data type.
	 *
	 * @param pCellEditor the cell editor
	 */
	public void setCellEditor(ICellEditor pCellEditor)
	{
		cellEditor = pCellEditor;

		installEditor();
	}

	/**
	 * Whether the row is saved after each edit.
	 *
	 * @return <code>true</code> if saving is immediate
	 */
	public boolean isSavingImmediate()
	{
		return savingImmediate;
	}

	/**
	 * Sets whether the row is saved after each edit.
	 *
	 * @param pSavingImmediate <code>true</code> to save immediately
	 */
	public void setSavingImmediate(boolean pSavingImmediate)
	{
		savingImmediate = pSavingImmediate;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataRow getDataRow()
	{
		return dataRow;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataRow(IDataRow pDataRow) throws ModelException
	{
		if (dataRow != null)
		{
			// Deregisters from the old row before switching, so the old row stops treating this
			// editor as one of its controls.
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		installEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getColumnName()
	{
		return columnName;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setColumnName(String pColumnName) throws ModelException
	{
		columnName = pColumnName;

		installEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		// On the event thread the value is shown at once. From other threads at most one run is
		// queued at a time: many notifications before it runs cause only one handler repaint.
		if (SwingUtilities.isEventDispatchThread())
		{
			run();
		}
		else if (!repaintQueued)
		{
			repaintQueued = true;
			SwingUtilities.invokeLater(this);
		}
	}

	/**
	 * Shows the current value of the data row.
	 */
	public void run()
	{
		// The flag is cleared before the repaint, so a notification that arrives during this run
		// queues a new one.
		repaintQueued = false;

		if (cellEditorHandler != null)
		{
			try
			{
				cellEditorHandler.notifyRepaint();
			}
			catch (ModelException me)
			{
				// run cannot throw checked exceptions, so model errors go to the ExceptionHandler.
				ExceptionHandler.raise(me);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		if (cellEditorHandler != null)
		{
			cellEditorHandler.saveEditing();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		if (cellEditorHandler != null)
		{
			try
			{
				cellEditorHandler.cancelEditing();
			}
			catch (ModelException me)
			{
				ExceptionHandler.raise(me);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void editingStarted()
	{
		// the data book starts updating when the edited value is set; nothing else to prepare
		editingActive = true;
	}

	/**
	 * {@inheritDoc}
	 */
	public void editingComplete(String pCompleteType) throws ModelException
	{
		// The escape completion discards the edit through the handler and never saves the row.
		if (ESCAPE_KEY.equals(pCompleteType))
		{
			editingActive = false;
			cancelEditing();
			return;
		}

		editingActive = false;

		// Any other completion type writes the edited value through the handler first. Only then
		// may the data book save its selected row.
		saveEditing();

		// a book that writes back for the whole data source keeps the row until the data source is saved
		if (savingImmediate && dataRow instanceof IDataBook && ((IDataBook)dataRow).getWritebackIsolationLevel() == IDataBook.WriteBackIsolationLevel.DATA_ROW)
		{
			((IDataBook)dataRow).saveSelectedRow();
		}
	}
}
