/*
 * Binds a Vaadin field to one column of a data row. createCellEditorHandler builds one
 * CellEditorHandler per cell. The handler asks the subclass for its field through createField and
 * fills it at once through notifyRepaint, converting the row value with toFieldValue. When the
 * user changes the field, the handler calls editingStarted and then editingComplete with
 * FOCUS_LOST on the listener. saveEditing converts the field value back with toRowValue and writes
 * it only when it differs from the row value. The filling flag is shared between notifyRepaint and
 * the value change listener so that fills made by code are never reported as edits.
 */
package com.obnodor.rad.ui.vaadin.impl.celleditor;

import com.vaadin.data.HasValue;
import com.vaadin.ui.AbstractComponent;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.IAlignmentConstants;

/**
 * The base of the Vaadin cell editors: each editor of a cell is a Vaadin field, which shows the value of
 * the column in the data row and, when the user changes it, writes the converted value back and tells the
 * listener that the editing is complete.
 *
 * @param <V> the type of the field's value
 */
public abstract class AbstractVaadinCellEditor<V> implements ICellEditor, IAlignmentConstants
{
	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_DEFAULT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_DEFAULT;

	/**
	 * Creates the field of a cell.
	 *
	 * @return the field
	 */
	protected abstract HasValue<V> createField();

	/**
	 * Converts a value of the data row to the value of the field.
	 *
	 * @param pDataType the data type of the column
	 * @param pValue the value
	 * @return the value of the field
	 */
	protected abstract V toFieldValue(IDataType pDataType, Object pValue);

	/**
	 * Converts a value of the field to the value of the data row.
	 *
	 * @param pDataType the data type of the column
	 * @param pValue the value of the field
	 * @return the value
	 * @throws ModelException if the value can not be converted
	 */
	protected abstract Object toRowValue(IDataType pDataType, V pValue) throws ModelException;

	/**
	 * {@inheritDoc}
	 */
	public ICellEditorHandler createCellEditorHandler(ICellEditorListener pCellEditorListener, IDataRow pDataRow, String pColumnName)
	{
		// Each call builds a new handler and, through createField, a new field, so one editor can
		// serve several cells at the same time.
		return new CellEditorHandler(pCellEditorListener, pDataRow, pColumnName);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getHorizontalAlignment()
	{
		return horizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setHorizontalAlignment(int pHorizontalAlignment)
	{
		horizontalAlignment = pHorizontalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public int getVerticalAlignment()
	{
		return verticalAlignment;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setVerticalAlignment(int pVerticalAlignment)
	{
		verticalAlignment = pVerticalAlignment;
	}

	//****************************************************************
	// Subclass definition
	//****************************************************************

	/**
	 * The editor of one cell: a field bound to a column of a data row.
	 */
	private final class CellEditorHandler implements ICellEditorHandler
	{
		/** the listener. */
		private final ICellEditorListener listener;

		/** the data row. */
		private final IDataRow dataRow;

		/** the column name. */
		private final String columnName;

		/** the field. */
		private final HasValue<V> field;

		/** whether the field is being filled. */
		private boolean filling;

		/**
		 * Creates the editor of a cell.
		 *
		 * @param pListener the listener
		 * @param pDataRow the data row
		 * @param pColumnName the column name
		 */
		private CellEditorHandler(ICellEditorListener pListener, IDataRow pDataRow, String pColumnName)
		{
			listener = pListener;
			dataRow = pDataRow;
			columnName = pColumnName;

			// The field is created during construction, so anything the subclass passes into it
			// here, such as the check box text or the combo box items, is taken at this moment.
			field = createField();
			field.addValueChangeListener(pEvent ->
			{
				// Both the filling flag and isUserOriginated screen out the value changes that
				// notifyRepaint makes, so only user input reaches the listener.
				if (!filling && pEvent.isUserOriginated())
				{
					try
					{
						// editingStarted comes before editingComplete so the listener sees a whole
						// edit cycle, and FOCUS_LOST is passed as the completion type for every
						// user change.
						listener.editingStarted();
						listener.editingComplete(ICellEditorListener.FOCUS_LOST);
					}
					catch (Throwable th)
					{
						// The value change listener cannot throw checked exceptions, so any
						// failure from the listener is handed to ExceptionHandler.raise instead of
						// leaving the event.
						jvx.rad.util.ExceptionHandler.raise(th);
					}
				}
			});

			try
			{
				// Filling right away gives the new field the current row value. A ModelException,
				// for example for an unknown column, goes to ExceptionHandler because the
				// constructor does not declare it.
				notifyRepaint();
			}
			catch (ModelException me)
			{
				jvx.rad.util.ExceptionHandler.raise(me);
			}
		}

		/**
		 * Gets the data type of the column.
		 *
		 * @return the data type
		 * @throws ModelException if the column does not exist
		 */
		private IDataType getDataType() throws ModelException
		{
			// The type is looked up on every conversion instead of being stored, so the current
			// row definition is always used.
			return dataRow.getRowDefinition().getColumnDefinition(columnName).getDataType();
		}

		/**
		 * {@inheritDoc}
		 */
		public ICellEditor getCellEditor()
		{
			// Returns the outer editor, which is shared by every handler it created.
			return AbstractVaadinCellEditor.this;
		}

		/**
		 * {@inheritDoc}
		 */
		public ICellEditorListener getCellEditorListener()
		{
			return listener;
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
		public String getColumnName()
		{
			return columnName;
		}

		/**
		 * {@inheritDoc}
		 */
		public Object getCellEditorComponent()
		{
			// Returns the Vaadin field itself. notifyRepaint casts it to AbstractComponent, so
			// createField must return a component.
			return field;
		}

		/**
		 * {@inheritDoc}
		 */
		public void notifyRepaint() throws ModelException
		{
			// The flag is set before any change to the field and reset in finally, so even a
			// failed conversion leaves user edits reported again afterwards.
			filling = true;

			try
			{
				V value = toFieldValue(getDataType(), dataRow.getValue(columnName));

				// A null converted value resets the field to its own empty value through clear,
				// such as an empty text or an unselected combo box, instead of passing null to
				// setValue.
				if (value == null)
				{
					field.clear();
				}
				else
				{
					field.setValue(value);
				}

				((AbstractComponent)field).setEnabled(!(dataRow instanceof jvx.rad.model.IDataBook) || ((jvx.rad.model.IDataBook)dataRow).getSelectedRow() >= 0);
			}
			finally
			{
				filling = false;
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void saveEditing() throws ModelException
		{
			// The field value is converted first, so a ModelException from toRowValue, such as
			// unparseable date text, leaves the row untouched.
			Object value = toRowValue(getDataType(), field.getValue());

			Object old = dataRow.getValue(columnName);

			// The value is written only on a real change, compared null-safely with equals: null
			// against null, or 5 against 5, makes no setValue call.
			if (value == null ? old != null : !value.equals(old))
			{
				dataRow.setValue(columnName, value);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		public void cancelEditing() throws ModelException
		{
			// Cancelling discards the field content by filling the field again from the row.
			notifyRepaint();
		}

		/**
		 * The field has no listeners outside: nothing to uninstall.
		 */
		public void uninstallEditor()
		{
			// the field is dropped with the handler
		}

	}	// CellEditorHandler

}	// AbstractVaadinCellEditor
