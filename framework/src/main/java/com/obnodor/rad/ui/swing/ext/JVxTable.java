/*
 * Shows the rows of a data book in a Swing table inside a scroll pane and keeps the two in step.
 * When the data book calls notifyRepaint, a single run is queued on the event dispatch thread; run
 * rebuilds or refreshes the model from shownColumns, updates the header labels and selects the
 * data book's row. User selections go to the data book through selectionChanged, and the
 * synchronizing flag keeps this from looping. An edit is written either by the cell editor handler
 * of its column (CellEditorAdapter) or through setValueAt. The storing flag makes a re-entrant
 * saveEditing return at once while a value is being written.
 */
package com.obnodor.rad.ui.swing.ext;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.AbstractCellEditor;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.text.JTextComponent;

import jvx.rad.genui.celleditor.UICellEditor;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.ColumnView;
import jvx.rad.model.IDataBook;
import jvx.rad.model.ModelException;
import jvx.rad.model.SortDefinition;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.model.ui.ITableControl;
import jvx.rad.ui.celleditor.IDateCellEditor;
import jvx.rad.ui.celleditor.INumberCellEditor;
import jvx.rad.ui.celleditor.ITextCellEditor;
import jvx.rad.util.ExceptionHandler;
import jvx.rad.util.TranslationMap;

/**
 * A table that shows the rows of a data book in a scroll pane: the selected row of the table is the
 * selected row of the data book, edited cells are written into the data book, and a click on a header
 * sorts the data book by that column. A cell is edited through the cell editor of its column (its data type's,
 * the registered default choice cell editor of its allowed values, else the factory's default cell editor for
 * its value class), as {@link JVxEditor} edits a column. The table registers itself as control of the data
 * book and shows changes when it is notified ({@link #run()} on the event dispatch thread).
 */
public class JVxTable extends JScrollPane implements ITableControl, Runnable
{
	/** the table. */
	private final JTable table;

	/** the table model. */
	private final DataBookTableModel model = new DataBookTableModel();

	/** the data book. */
	private IDataBook dataBook;

	/** the columns to show, <code>null</code> for the table columns of the row definition. */
	private ColumnView columnView;

	/** the translation of the column labels. */
	private TranslationMap translation;

	/** whether the cells can be edited. */
	private boolean editable = true;

	/** whether a click on a header sorts. */
	private boolean sortOnHeaderEnabled = true;

	/** whether the selection is being synchronized with the data book. */
	private boolean synchronizing;

	/** whether a repaint is already queued. */
	private boolean repaintQueued;

	/** whether the stopped edit's value is being stored in the data book. */
	private boolean storing;

	/** the column names shown at the last refresh. */
	private String[] shownColumns = new String[0];

	/**
	 * Creates a table without data book.
	 */
	public JVxTable()
	{
		// getCellEditor picks each column's editor from the row definition, and editingStopped
		// keeps the table from writing back a value that the adapter's handler has already stored.
		table = new JTable(model)
		{
			@Override
			public TableCellEditor getCellEditor(int pRow, int pColumn)
			{
				ICellEditor editor = null;

				try
				{
					// The view column is turned into a model index and then into a name through
					// shownColumns. Any failure, such as having no data book, leaves editor null,
					// and Swing's default editor for the column class is used instead.
					editor = UICellEditor.getCellEditor(dataBook.getRowDefinition().getColumnDefinition(shownColumns[convertColumnIndexToModel(pColumn)]));
				}
				catch (Exception ex)
				{
					// edited by the default editor
				}

				// A new adapter is made for every edit, so each handler belongs to one edit only.
				return editor != null ? new CellEditorAdapter(editor) : super.getCellEditor(pRow, pColumn);
			}

			@Override
			public void editingStopped(ChangeEvent pEvent)
			{
				// the cell editor's handler wrote the value with the further columns of a link: the table writes no
				// value back (stopped again while the handler writes, by a listener that selects a row, it wrote the
				// value from before the write)
				if (getCellEditor() instanceof CellEditorAdapter)
				{
					removeEditor();
				}
				else
				{
					// Default editors end up here: Swing reads their value, calls the model's
					// setValueAt, and then removes the editor.
					super.editingStopped(pEvent);
				}
			}
		};
		// Single selection matches the one selected row of the data book.
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setFillsViewportHeight(true);
		// With this set, fireTableStructureChanged in run recreates the table columns from
		// shownColumns.
		table.setAutoCreateColumnsFromModel(true);

		table.getSelectionModel().addListSelectionListener(this::selectionChanged);

		table.getTableHeader().addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent pEvent)
			{
				// columnAtPoint gives -1 outside any column. The model index is used so that
				// sorting still hits the right column after the user reorders columns.
				int column = table.columnAtPoint(pEvent.getPoint());

				if (sortOnHeaderEnabled && column >= 0 && SwingUtilities.isLeftMouseButton(pEvent))
				{
					sortByColumn(table.convertColumnIndexToModel(column));
				}
			}
		});

		setViewportView(table);
	}

	/**
	 * Gets the table.
	 *
	 * @return the table
	 */
	public JTable getJTable()
	{
		return table;
	}

	/**
	 * {@inheritDoc}
	 */
	public IDataBook getDataBook()
	{
		return dataBook;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setDataBook(IDataBook pDataBook)
	{
		// The table stops being a control of the old data book before the new one is set, so the
		// old book no longer notifies it.
		if (dataBook != null)
		{
			dataBook.removeControl(this);
		}

		dataBook = pDataBook;

		if (dataBook != null)
		{
			dataBook.addControl(this);
		}

		// The refresh is queued rather than done at once, so many changes lead to one run.
		notifyRepaint();
	}

	/**
	 * Gets the shown columns.
	 *
	 * @return the column view or <code>null</code> for the table columns of the row definition
	 */
	public ColumnView getColumnView()
	{
		return columnView;
	}

	/**
	 * Sets the shown columns.
	 *
	 * @param pColumnView the column view or <code>null</code> for the table columns of the row definition
	 */
	public void setColumnView(ColumnView pColumnView)
	{
		columnView = pColumnView;

		notifyRepaint();
	}

	/**
	 * Gets the translation of the column labels.
	 *
	 * @return the translation
	 */
	public TranslationMap getTranslation()
	{
		return translation;
	}

	/**
	 * Sets the translation of the column labels.
	 *
	 * @param pTranslation the translation
	 */
	public void setTranslation(TranslationMap pTranslation)
	{
		translation = pTranslation;

		notifyRepaint();
	}

	/**
	 * Whether the cells can be edited.
	 *
	 * @return <code>true</code> if editable
	 */
	public boolean isEditable()
	{
		return editable;
	}

	/**
	 * Sets whether the cells can be edited.
	 *
	 * @param pEditable <code>true</code> if editable
	 */
	public void setEditable(boolean pEditable)
	{
		editable = pEditable;
	}

	/**
	 * Whether a click on a header sorts the data book.
	 *
	 * @return <code>true</code> if enabled
	 */
	public boolean isSortOnHeaderEnabled()
	{
		return sortOnHeaderEnabled;
	}

	/**
	 * Sets whether a click on a header sorts the data book.
	 *
	 * @param pEnabled <code>true</code> to enable
	 */
	public void setSortOnHeaderEnabled(boolean pEnabled)
	{
		sortOnHeaderEnabled = pEnabled;
	}

	/**
	 * Gets the names of the shown columns.
	 *
	 * @return the column names
	 */
	public String[] getColumnNames()
	{
		// An explicit column view comes first, then the row definition's view for table controls.
		// With neither, an empty array gives a model with no columns.
		if (columnView != null)
		{
			return columnView.getColumnNames();
		}

		if (dataBook != null && dataBook.getRowDefinition() != null)
		{
			return dataBook.getRowDefinition().getColumnView(ITableControl.class).getColumnNames();
		}

		return new String[0];
	}

	/**
	 * Gets the label of a column, translated.
	 *
	 * @param pColumnName the column name
	 * @return the label
	 */
	public String getColumnLabel(String pColumnName)
	{
		String label = pColumnName;

		try
		{
			// A missing data book or an unknown column keeps the column name as the label. A
			// column without a label uses its default label. The translation is applied in every
			// case.
			ColumnDefinition column = dataBook.getRowDefinition().getColumnDefinition(pColumnName);

			label = column.getLabel() != null ? column.getLabel() : column.getDefaultLabel();
		}
		catch (Exception ex)
		{
			// the column name is the label
		}

		return translation == null ? label : translation.translate(label);
	}

	/**
	 * Sorts the data book by a column; a second click on the same column reverses the order.
	 *
	 * @param pModelColumn the model column index
	 */
	private void sortByColumn(int pModelColumn)
	{
		// A model index past shownColumns (the columns changed after the click) is ignored.
		if (dataBook == null || pModelColumn >= shownColumns.length)
		{
			return;
		}

		String column = shownColumns[pModelColumn];

		SortDefinition sort = dataBook.getSort();

		boolean ascending = true;

		// Only the first sort column is compared. If the data book is sorted ascending by NAME, a
		// click on NAME sorts descending. A click on AGE sorts ascending by AGE alone and replaces
		// any sort on several columns.
		if (sort != null && sort.getColumns().length > 0 && sort.getColumns()[0].equals(column))
		{
			ascending = !sort.isAscending()[0];
		}

		try
		{
			// A pending edit is stored first. If it is invalid, the ModelException is raised and
			// the sort stays as it was.
			saveEditing();
			dataBook.setSort(new SortDefinition(ascending, column));
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * Selects the row of the table in the data book.
	 *
	 * @param pEvent the selection event
	 */
	private void selectionChanged(ListSelectionEvent pEvent)
	{
		// Changes made by synchronizeSelection, intermediate events of a mouse drag, and a table
		// without a data book are not passed on.
		if (synchronizing || pEvent.getValueIsAdjusting() || dataBook == null)
		{
			return;
		}

		int row = table.getSelectedRow();

		// A cleared selection (-1) or the row the data book already has selected is not set again.
		if (row >= 0 && row != dataBook.getSelectedRow())
		{
			try
			{
				dataBook.setSelectedRow(row);
			}
			catch (Throwable th)
			{
				// If the data book refuses the row, the table selects the data book's row again.
				ExceptionHandler.raise(th);

				synchronizeSelection();
			}
		}
	}

	/**
	 * Selects the selected row of the data book in the table.
	 */
	private void synchronizeSelection()
	{
		// The flag makes selectionChanged ignore the selection changes made here, and finally
		// resets it even when a call fails.
		synchronizing = true;

		try
		{
			int row = dataBook == null ? -1 : dataBook.getSelectedRow();

			// A row of -1, or a row the table does not show yet, clears the selection.
			if (row >= 0 && row < table.getRowCount())
			{
				table.getSelectionModel().setSelectionInterval(row, row);
				table.scrollRectToVisible(table.getCellRect(row, 0, true));
			}
			else
			{
				table.clearSelection();
			}
		}
		finally
		{
			synchronizing = false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		// Notifications that arrive before the event thread runs are merged into one run. Because
		// run resets the flag first, a notification during run queues another run.
		if (!repaintQueued)
		{
			repaintQueued = true;
			SwingUtilities.invokeLater(this);
		}
	}

	/**
	 * Shows the current rows and selection of the data book.
	 */
	public void run()
	{
		repaintQueued = false;

		String[] columns = getColumnNames();

		// Arrays.equals compares the names one by one. Changed columns rebuild the table columns;
		// the same columns only refresh the rows.
		if (!java.util.Arrays.equals(columns, shownColumns))
		{
			shownColumns = columns;
			model.fireTableStructureChanged();
		}
		else if (!table.isEditing() && !table.getSelectionModel().getValueIsAdjusting())
		{
			// the change clears the lead cell: synchronizeSelection selects its row again, the clicked column stays the lead
			int column = table.getColumnModel().getSelectionModel().getLeadSelectionIndex();

			model.fireTableDataChanged();
			table.getColumnModel().getSelectionModel().setSelectionInterval(column, column);
		}
		else
		{
			// While a cell is being edited or a selection is being made, the table is only
			// repainted, so the editor and the pending selection are not reset.
			table.repaint();
		}

		// the header shows the columns' labels as they are now, also when the shown columns stay
		for (int i = 0; i < table.getColumnCount(); i++)
		{
			// Each view column gets the label of its model column, so a new translation or label
			// shows without rebuilding the columns.
			table.getColumnModel().getColumn(i).setHeaderValue(model.getColumnName(table.convertColumnIndexToModel(i)));
		}

		table.getTableHeader().repaint();

		// the selection that the user is making (e.g. the mouse is pressed) is selected in the data book when it is made
		if (!table.getSelectionModel().getValueIsAdjusting())
		{
			synchronizeSelection();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// the edit that is being stored (its row is selected first) is stopped already
		if (storing)
		{
			return;
		}

		TableCellEditor editor = table.getCellEditor();

		// An editor that refuses to stop turns into a ModelException, so the caller (such as
		// sortByColumn) does not go on.
		if (editor != null && !editor.stopCellEditing())
		{
			throw new ModelException("The edited value is not valid!");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing()
	{
		TableCellEditor editor = table.getCellEditor();

		if (editor != null)
		{
			editor.cancelCellEditing();
		}
	}

	/**
	 * Starts editing the selected cell of the data book.
	 */
	public void startEditing()
	{
		if (dataBook == null)
		{
			return;
		}

		int row = dataBook.getSelectedRow();
		// If the selected column is null or not shown, editing starts in the first model column.
		int column = 0;

		String selectedColumn = dataBook.getSelectedColumn();

		for (int i = 0; i < shownColumns.length; i++)
		{
			if (shownColumns[i].equals(selectedColumn))
			{
				column = i;
			}
		}

		if (row >= 0 && row < table.getRowCount() && shownColumns.length > 0)
		{
			// The model index is turned back into a view index, and editCellAt goes through the
			// getCellEditor override above.
			table.editCellAt(row, table.convertColumnIndexToView(column));
			table.requestFocusInWindow();
		}
	}

	/**
	 * The table model over the data book.
	 */
	private final class DataBookTableModel extends AbstractTableModel
	{
		/**
		 * {@inheritDoc}
		 */
		public int getRowCount()
		{
			try
			{
				// No data book, a closed one, or a failing count all give an empty table.
				return dataBook == null || !dataBook.isOpen() ? 0 : dataBook.getRowCount();
			}
			catch (ModelException me)
			{
				return 0;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public int getColumnCount()
		{
			return shownColumns.length;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public String getColumnName(int pColumn)
		{
			return getColumnLabel(shownColumns[pColumn]);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Class<?> getColumnClass(int pColumn)
		{
			try
			{
				Class<?> type = dataBook.getRowDefinition().getColumnDefinition(shownColumns[pColumn]).getDataType().getTypeClass();

				// Only Boolean and number classes are reported, so JTable's default check box and
				// number renderers and editors apply to them; every other type is shown as Object.
				if (Boolean.class.equals(type) || Number.class.isAssignableFrom(type))
				{
					return type;
				}
			}
			catch (Exception ex)
			{
				// shown as text
			}

			return Object.class;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getValueAt(int pRow, int pColumn)
		{
			try
			{
				return dataBook.getDataRow(pRow).getValue(shownColumns[pColumn]);
			}
			catch (Exception ex)
			{
				return null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean isCellEditable(int pRow, int pColumn)
		{
			// A cell is editable only if the table is editable, the data book is not read-only and
			// allows updates, and the column is not read-only.
			if (!editable || dataBook == null || dataBook.isReadOnly())
			{
				return false;
			}

			try
			{
				return dataBook.isUpdateAllowed() && !dataBook.getRowDefinition().getColumnDefinition(shownColumns[pColumn]).isReadOnly();
			}
			catch (ModelException me)
			{
				return false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void setValueAt(Object pValue, int pRow, int pColumn)
		{
			// While the value is being written, a saveEditing reached through the row change or
			// setValue returns at once.
			storing = true;

			try
			{
				// setValue writes into the selected row, so the edited row is selected first.
				if (dataBook.getSelectedRow() != pRow)
				{
					dataBook.setSelectedRow(pRow);
				}

				// An empty string is stored as null, so clearing a text cell empties the value.
				Object value = pValue instanceof String && ((String)pValue).length() == 0 ? null : pValue;

				dataBook.setValue(shownColumns[pColumn], value);
			}
			catch (Throwable th)
			{
				// The failure is reported rather than thrown, and Swing still removes the editor
				// after setValueAt.
				ExceptionHandler.raise(th);
			}
			finally
			{
				storing = false;
			}
		}
	}

	/**
	 * The editor of a table cell through the cell editor of its column: the handler edits the column of the
	 * data book's selected row, which is the edited row.
	 */
	private final class CellEditorAdapter extends AbstractCellEditor implements TableCellEditor, ICellEditorListener
	{
		/** the cell editor. */
		private final ICellEditor cellEditor;

		/** the handler of the edited cell. */
		private ICellEditorHandler handler;

		/**
		 * Creates an editor of a table cell.
		 *
		 * @param pCellEditor the cell editor of the column
		 */
		private CellEditorAdapter(ICellEditor pCellEditor)
		{
			cellEditor = pCellEditor;
		}

		/**
		 * {@inheritDoc}
		 */
		public Component getTableCellEditorComponent(JTable pTable, Object pValue, boolean pSelected, int pRow, int pColumn)
		{
			try
			{
				// The handler edits the data book's selected row, so that row must be selected
				// first. If it is refused, returning null makes the table start no editor.
				if (dataBook.getSelectedRow() != pRow)
				{
					dataBook.setSelectedRow(pRow);
				}
			}
			catch (Throwable th)
			{
				ExceptionHandler.raise(th);

				return null;
			}

			handler = cellEditor.createCellEditorHandler(this, dataBook, shownColumns[pTable.convertColumnIndexToModel(pColumn)]);

			Component component = (Component)handler.getCellEditorComponent();
			// A multi-line editor hands over a scroll pane, so its view is unwrapped to reach the
			// text component.
			Component text = component instanceof JScrollPane ? ((JScrollPane)component).getViewport().getView() : component;

			// as in Swing's text field editor, a key typed on the table or after F2 adds to the end of the text, also in
			// the text area that the multi-line editor hands over in its scroll pane
			if (text instanceof JTextComponent)
			{
				((JTextComponent)text).setCaretPosition(((JTextComponent)text).getDocument().getLength());
			}

			return component;
		}

		/**
		 * {@inheritDoc}
		 * <p>
		 * A single line text, a number or a date is edited after two clicks, as in Swing's text field editor; the
		 * other editors after one click.
		 */
		@Override
		public boolean isCellEditable(EventObject pEvent)
		{
			boolean textField = cellEditor instanceof INumberCellEditor || cellEditor instanceof IDateCellEditor
			                    || cellEditor instanceof ITextCellEditor && (ITextCellEditor.TEXT_PLAIN_SINGLELINE.equals(((ITextCellEditor)cellEditor).getContentType())
			                                                              || ITextCellEditor.TEXT_PLAIN_PASSWORD.equals(((ITextCellEditor)cellEditor).getContentType()));

			// A single click on a number cell returns false and a double click returns true. Keys
			// and F2 (not mouse events) always start editing, and check box or choice editors
			// start on one click.
			return !(pEvent instanceof MouseEvent) || ((MouseEvent)pEvent).getClickCount() >= 2 || !textField;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getCellEditorValue()
		{
			try
			{
				// The value is read back from the data book, because the handler writes into it
				// directly.
				return dataBook.getValue(handler.getColumnName());
			}
			catch (ModelException me)
			{
				return null;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public boolean stopCellEditing()
		{
			try
			{
				// If saving fails, the error is reported, editing goes on and false tells the
				// caller to stop.
				handler.saveEditing();
			}
			catch (Throwable th)
			{
				ExceptionHandler.raise(th);

				return false;
			}

			// The editor is uninstalled only after a successful save. super then notifies the
			// table, whose editingStopped removes the editor.
			handler.uninstallEditor();

			return super.stopCellEditing();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void cancelCellEditing()
		{
			try
			{
				handler.cancelEditing();
			}
			catch (ModelException me)
			{
				// The editor is still uninstalled and editing cancelled even when the handler's
				// cancel fails.
				ExceptionHandler.raise(me);
			}

			handler.uninstallEditor();

			super.cancelCellEditing();
		}

		/**
		 * {@inheritDoc}
		 */
		public void editingStarted()
		{
			// the value is written when editing is complete
		}

		/**
		 * {@inheritDoc}
		 */
		public void editingComplete(String pCompleteType)
		{
			// Escape cancels the edit; every other way of completing it stores the value.
			if (ESCAPE_KEY.equals(pCompleteType))
			{
				cancelCellEditing();
			}
			else
			{
				stopCellEditing();
			}
		}
	}
}
