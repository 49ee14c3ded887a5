/*
 * Provides the shared editing cycle of the Swing cell editor handlers: a subclass builds its
 * component, wires its change events to changed() and its commit events to complete(), then calls
 * install once. The editing flag marks a user change that is not saved yet, and while it is set
 * notifyRepaint leaves the component alone; the updating flag marks programmatic fills so they
 * never count as user changes. saveEditing writes the component value to the row and clears
 * editing, cancelEditing clears it and refills from the row. Escape and a permanent focus loss end
 * an edit through the listener, or directly when there is none.
 */
package com.obnodor.rad.ui.swing.impl.celleditor;

import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.ICellEditor;
import jvx.rad.model.ui.ICellEditorHandler;
import jvx.rad.model.ui.ICellEditorListener;
import jvx.rad.util.ExceptionHandler;

/**
 * The base of the cell editor handlers: edits the value of a column of a data row in a Swing component.
 * The editor shows the value of the row ({@link #notifyRepaint()}), writes the edited value back
 * ({@link #saveEditing()}), and tells its listener when editing starts and when it is completed by enter,
 * escape or focus loss.
 *
 * @param <C> the type of the editor component
 */
public abstract class AbstractCellEditorHandler<C extends JComponent> implements ICellEditorHandler
{
	/** the cell editor. */
	protected final ICellEditor cellEditor;

	/** the listener. */
	protected final ICellEditorListener cellEditorListener;

	/** the data row. */
	protected final IDataRow dataRow;

	/** the column name. */
	protected final String columnName;

	/** the editor component. */
	protected C component;

	/** whether the value was changed by the user since the last repaint. */
	protected boolean editing;

	/** whether the component is being filled from the data row. */
	protected boolean updating;

	/**
	 * Creates a handler.
	 *
	 * @param pCellEditor the cell editor
	 * @param pListener the listener or <code>null</code>
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 */
	protected AbstractCellEditorHandler(ICellEditor pCellEditor, ICellEditorListener pListener, IDataRow pDataRow, String pColumnName)
	{
		cellEditor = pCellEditor;
		cellEditorListener = pListener;
		dataRow = pDataRow;
		columnName = pColumnName;
	}

	/**
	 * Installs the component and the key and focus handling.
	 *
	 * @param pComponent the editor component
	 * @param pInputComponent the component that gets the keys and focus
	 */
	protected void install(C pComponent, JComponent pInputComponent)
	{
		// install must run after the component is fully built, because it ends with notifyRepaint,
		// which calls the subclass's setComponentValue and setComponentEditable.
		component = pComponent;

		// Escape is bound in the input component's WHEN_FOCUSED map, so it only acts while that
		// component has the focus; the action name links the binding to the action put into the
		// action map next.
		pInputComponent.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "jvx.cancelEditing");
		pInputComponent.getActionMap().put("jvx.cancelEditing", new AbstractAction()
		{
			@Override
			public boolean accept(Object pSender)
			{
				// a drop-down with its list open leaves Escape to the look and feel, which closes the list, and an
				// editor without changes leaves it to its parent, e.g. the table that cancels its edit
				return editing && !(pSender instanceof JComboBox && ((JComboBox<?>)pSender).isPopupVisible());
			}

			public void actionPerformed(ActionEvent pEvent)
			{
				if (editing)
				{
					// The component is refilled from the row before the listener hears ESCAPE_KEY,
					// so by then the change is dropped and editing is false.
					cancelEditingQuietly();
					complete(ICellEditorListener.ESCAPE_KEY);
				}
			}
		});

		pInputComponent.addFocusListener(new FocusAdapter()
		{
			@Override
			public void focusLost(FocusEvent pEvent)
			{
				// A temporary focus loss, for example to a popup or another window, keeps the edit
				// open; only a permanent loss with an unsaved change completes it.
				if (editing && !pEvent.isTemporary())
				{
					complete(ICellEditorListener.FOCUS_LOST);
				}
			}
		});

		try
		{
			notifyRepaint();
		}
		catch (ModelException me)
		{
			// install declares no ModelException, so a failure while showing the row's first value
			// is handed to the exception handler.
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * Reports that the user changed the value.
	 */
	protected void changed()
	{
		// Only the first user change of an edit reports editingStarted: later changes find editing
		// already true, and changes made while updating is set are ignored.
		if (!updating && !editing)
		{
			editing = true;

			if (cellEditorListener != null)
			{
				cellEditorListener.editingStarted();
			}
		}
	}

	/**
	 * Reports that editing is completed; without a listener the value is saved directly.
	 *
	 * @param pCompleteType the completion type, e.g. {@link ICellEditorListener#ENTER_KEY}
	 */
	protected void complete(String pCompleteType)
	{
		try
		{
			if (cellEditorListener != null)
			{
				// With a listener the listener decides what each completion means; without one
				// every completion except Escape saves directly, and Escape has already restored
				// the row value.
				cellEditorListener.editingComplete(pCompleteType);
			}
			else if (!ICellEditorListener.ESCAPE_KEY.equals(pCompleteType))
			{
				saveEditing();
			}
		}
		catch (Throwable th)
		{
			// Any failure, such as text that does not parse, is handed to the exception handler
			// instead of escaping into the Swing event code.
			ExceptionHandler.raise(th);
		}
	}

	/**
	 * Cancels editing and reports exceptions to the exception handler.
	 */
	private void cancelEditingQuietly()
	{
		try
		{
			cancelEditing();
		}
		catch (ModelException me)
		{
			ExceptionHandler.raise(me);
		}
	}

	/**
	 * Gets the value that the component shows.
	 *
	 * @return the value
	 * @throws ModelException if the value can not be converted
	 */
	protected abstract Object getComponentValue() throws ModelException;

	/**
	 * Shows a value in the component.
	 *
	 * @param pValue the value
	 * @throws ModelException if the value can not be shown
	 */
	protected abstract void setComponentValue(Object pValue) throws ModelException;

	/**
	 * Whether the column can be edited in the data row.
	 *
	 * @return <code>true</code> if editable
	 */
	protected boolean isEditable()
	{
		try
		{
			// A null row or column name, or a model failure while reading the column definition,
			// counts as not editable.
			return dataRow != null && columnName != null && !dataRow.getRowDefinition().getColumnDefinition(columnName).isReadOnly();
		}
		catch (ModelException me)
		{
			return false;
		}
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
	public ICellEditorListener getCellEditorListener()
	{
		return cellEditorListener;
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
		return component;
	}

	/**
	 * {@inheritDoc}
	 */
	public void notifyRepaint() throws ModelException
	{
		// An unsaved user change is never overwritten by a repaint of the row.
		if (editing)
		{
			return;
		}

		// updating is set around the fill so the change events the component fires for it do not
		// start an edit; finally resets it even when the fill throws.
		updating = true;

		try
		{
			setComponentValue(dataRow == null || columnName == null ? null : dataRow.getValue(columnName));
		}
		finally
		{
			updating = false;
		}

		// Editability is refreshed after the value, and only when the repaint is not skipped.
		setComponentEditable(isEditable());
	}

	/**
	 * Sets whether the user can change the value in the component.
	 *
	 * @param pEditable <code>true</code> if editable
	 */
	protected void setComponentEditable(boolean pEditable)
	{
		// The default disables the whole component; the text handler overrides this to stay
		// enabled but read-only.
		component.setEnabled(pEditable);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveEditing() throws ModelException
	{
		// Without an unsaved change nothing is written, so a second save, or a save after
		// cancelEditing, leaves the row untouched.
		if (editing)
		{
			editing = false;

			if (dataRow != null && columnName != null)
			{
				// editing is already false here, so if the conversion throws the row keeps its old
				// value and the next repaint shows it again.
				dataRow.setValue(columnName, getComponentValue());
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void cancelEditing() throws ModelException
	{
		// editing is cleared first because notifyRepaint returns at once while it is set.
		editing = false;

		notifyRepaint();
	}

	/**
	 * {@inheritDoc}
	 */
	public void uninstallEditor()
	{
		// Uninstalling drops an unsaved change without writing it to the row.
		editing = false;
	}
}
