/*
 * Shows an editing field for one column of a data row inside a CSS layout and writes the field's
 * input back to that row. Setting the data row, the column name or the cell editor rebuilds the
 * field through installEditor. That method picks a cell editor, asks it for a handler bound to
 * this editor, the row and the column, and adds the handler's component. The handler is the shared
 * state through which repaint, save and cancel requests are forwarded, and the editor listens for
 * the end of editing to save or cancel through it.
 */
package com.obnodor.rad.ui.vaadin.impl.control;

import com.obnodor.rad.ui.vaadin.impl.VaadinComponent;
import com.vaadin.ui.Component;
import com.vaadin.ui.CssLayout;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.datatype.IDataType;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.ui.IDimension;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.ui.control.IEditor;
import jvx.rad.util.ExceptionHandler;

/**
 * The Vaadin implementation of {@link IEditor}: a {@link CssLayout} that holds the field of a cell editor
 * for a column of a data row. Without a cell editor, the cell editor of the column's data type or the
 * factory's default editor for its value class is used. The editor is a control of its data row and
 * saves the value when the field's editing is complete.
 */
public class VaadinEditor extends VaadinComponent<CssLayout> implements IEditor, ICellEditorListener
{
	/** the data row. */
	private IDataRow dataRow;

	/** the column name. */
	private String columnName;

	/** the cell editor. */
	private ICellEditor cellEditor;

	/** the cell formatter. */
	private ICellFormatter cellFormatter;

	/** the editor of the cell. */
	private ICellEditorHandler cellEditorHandler;

	/** whether values are saved at once. */
	private boolean savingImmediate;

	/** whether the border is visible. */
	private boolean borderVisible = true;

	/** the horizontal alignment. */
	private int horizontalAlignment = ALIGN_DEFAULT;

	/** the vertical alignment. */
	private int verticalAlignment = ALIGN_DEFAULT;

	/**
	 * Creates a new editor.
	 */
	public VaadinEditor()
	{
		super(new CssLayout());

		resource.addStyleName("jvxeditor");
	}

	/**
	 * Installs the field of the cell editor for the data row and column.
	 */
	private void installEditor()
	{
		// The previous handler is uninstalled before the layout is cleared, so at most one handler
		// is bound to this editor; with no row or column the editor then stays empty.
		if (cellEditorHandler != null)
		{
			cellEditorHandler.uninstallEditor();
			cellEditorHandler = null;
		}

		resource.removeAllComponents();

		if (dataRow == null || columnName == null)
		{
			return;
		}

		// A cell editor set on this editor wins; otherwise the column's data type supplies one,
		// and the factory's default for the type's value class is the last choice.
		ICellEditor editor = cellEditor;

		if (editor == null)
		{
			try
			{
				IDataType type = dataRow.getRowDefinition().getColumnDefinition(columnName).getDataType();

				editor = type.getCellEditor();

				if (editor == null)
				{
					editor = getFactory().getDefaultCellEditor(type.getTypeClass());
				}
			}
			catch (ModelException me)
			{
				// A failure to read the column definition is reported and the editor stays empty,
				// without a handler.
				ExceptionHandler.raise(me);

				return;
			}
		}

		if (editor != null)
		{
			// The handler gets this editor as its listener, so the field's editingComplete calls
			// come back here.
			cellEditorHandler = editor.createCellEditorHandler(this, dataRow, columnName);

			Object comp = cellEditorHandler.getCellEditorComponent();

			// A component that is not a Vaadin Component is not shown, but its handler is kept and
			// still receives save, cancel and repaint calls.
			if (comp instanceof Component)
			{
				resource.addComponent((Component)comp);

				fitField();
			}
		}
	}

	/**
	 * Sizes the field of the editor: it fills an editor that has a width, and takes its own width
	 * in an editor without width (which then is as wide as the field).
	 */
	private void fitField()
	{
		for (Component comp : resource)
		{
			// Vaadin reports an undefined width as a negative number; an editor set to 200px gives
			// its field 100%, while an editor without width lets the field choose its own width.
			if (resource.getWidth() < 0)
			{
				comp.setWidthUndefined();
			}
			else
			{
				comp.setWidth("100%");
			}
		}
	}

	/**
	 * Sizes the editor, and its field to fit.
	 *
	 * @param pSize the size or <code>null</code> for no size
	 */
	@Override
	protected void applySize(IDimension pSize)
	{
		// The field is sized after the layout, because fitField reads the layout's new width.
		super.applySize(pSize);

		fitField();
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
		// Leaving the old row before joining the new one keeps this editor a control of at most
		// one row.
		if (dataRow != null)
		{
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		// The field is rebuilt because the new row may define the column with another data type
		// and so another cell editor.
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
	public ICellEditor getCellEditor()
	{
		return cellEditor;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellEditor(ICellEditor pCellEditor) throws ModelException
	{
		cellEditor = pCellEditor;

		installEditor();
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint()
	{
		if (cellEditorHandler != null)
		{
			try
			{
				cellEditorHandler.notifyRepaint();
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
	 * The field's editing started: nothing to prepare.
	 */
	public void editingStarted()
	{
		// the value is written when the editing is complete
	}

	/**
	 * Saves the value of the field into the data row, and the data row if it saves at once.
	 * Editing ended with the escape key is discarded.
	 *
	 * @param pCompleteType how the editing was completed
	 * @throws ModelException if the value can not be saved
	 */
	public void editingComplete(String pCompleteType) throws ModelException
	{
		// Escape discards the field's input through the handler instead of writing it.
		if (ESCAPE_KEY.equals(pCompleteType))
		{
			cancelEditing();

			return;
		}

		saveEditing();

		// Only a data book can store its selected row; for a plain data row the value stays in the
		// row.
		if (savingImmediate && dataRow instanceof jvx.rad.model.IDataBook)
		{
			((jvx.rad.model.IDataBook)dataRow).saveSelectedRow();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isSavingImmediate()
	{
		return savingImmediate;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSavingImmediate(boolean pSavingImmediate)
	{
		savingImmediate = pSavingImmediate;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isBorderVisible()
	{
		return borderVisible;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBorderVisible(boolean pVisible)
	{
		borderVisible = pVisible;

		// The class is the inverse of the flag: hiding the border adds jvxnoborder, showing it
		// removes the class.
		resource.setStyleName("jvxnoborder", !pVisible);
	}

	/**
	 * {@inheritDoc}
	 */
	public ICellFormatter getCellFormatter()
	{
		return cellFormatter;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCellFormatter(ICellFormatter pCellFormatter)
	{
		cellFormatter = pCellFormatter;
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

}	// VaadinEditor
