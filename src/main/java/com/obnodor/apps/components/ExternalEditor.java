/*
 * Binds a Swing text component, such as a scroll pane around a text area, to a column of a data
 * row through the IEditorControl contract. The constructor wraps the shown component as a custom
 * UI component. As a control registered on its row, it receives notifyRepaint to copy the value
 * into the text and saveEditing to write the text back. A shared saving flag makes either
 * direction ignore the calls the other one triggers. TextEditorComponent keeps the shown component
 * and the inner text component together, so this class only has to work with text.
 */
package com.obnodor.apps.components;

import java.awt.Component;

import javax.swing.text.JTextComponent;

import jvx.rad.genui.UIComponent;
import jvx.rad.genui.UIFactoryManager;
import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IEditorControl;
import jvx.rad.ui.IComponent;

/**
 * An <code>ExternalEditor</code> binds an external (toolkit) text component, e.g. a syntax
 * highlighting text area, to a column of a data row: the text shows the value, and saving writes
 * the text into the column.
 */
public class ExternalEditor extends UIComponent<IComponent> implements IEditorControl
{
	/** The external component. */
	private transient TextEditorComponent editorComponent;

	/** The data row. */
	private transient IDataRow dataRow;

	/** The column. */
	private String columnName;

	/** Whether the text is being saved. */
	private transient boolean saving = false;

	/**
	 * Creates a new instance of <code>ExternalEditor</code>.
	 *
	 * @param pEditorComponent the external text component
	 */
	public ExternalEditor(TextEditorComponent pEditorComponent)
	{
		// Only the outer shown component becomes the UI resource; text access always goes through
		// the inner text component.
		super(UIFactoryManager.getFactory().createCustomComponent(pEditorComponent.getComponent()));

		editorComponent = pEditorComponent;
	}

	/**
	 * Creates a new instance of <code>ExternalEditor</code> for a column of a data row.
	 *
	 * @param pEditorComponent the external text component
	 * @param pDataRow the data row
	 * @param pColumnName the column
	 */
	public ExternalEditor(TextEditorComponent pEditorComponent, IDataRow pDataRow, String pColumnName)
	{
		this(pEditorComponent);

		try
		{
			setDataRow(pDataRow);
			setColumnName(pColumnName);
		}
		catch (ModelException me)
		{
			// The binding constructor cannot throw ModelException, so a failing bind is rethrown
			// unchecked with the original cause kept.
			throw new IllegalArgumentException(me.getMessage(), me);
		}
	}

	/**
	 * Writes the text into the column.
	 *
	 * @param pForce <code>true</code> to write the text even if it equals the value
	 * @throws ModelException if the value can't be set
	 */
	public void saveEditing(boolean pForce) throws ModelException
	{
		// a book without selected row has no value to write
		if (dataRow == null || columnName == null || saving || dataRow instanceof IDataBook && ((IDataBook)dataRow).getSelectedRow() < 0)
		{
			// Nothing is written when unbound, while already saving, or when a data book has no
			// selected row.
			return;
		}

		String sText = editorComponent.getText();
		String sValue = dataRow.getValueAsString(columnName);

		// A null-safe comparison skips unchanged text, e.g. text "abc" and value "abc" write
		// nothing unless pForce is true.
		if (pForce || !(sText == null ? sValue == null : sText.equals(sValue)))
		{
			// Setting the value notifies this control; with saving set, that repaint returns early
			// instead of reloading the text and resetting the caret.
			saving = true;

			try
			{
				dataRow.setValue(columnName, sText);
			}
			finally
			{
				saving = false;
			}
		}
	}

	/**
	 * Writes the changed text into the column.
	 *
	 * @throws ModelException if the value can't be set
	 */
	public void saveEditing() throws ModelException
	{
		saveEditing(false);
	}

	/**
	 * Shows the value of the column again.
	 */
	public void cancelEditing()
	{
		notifyRepaint();
	}

	/**
	 * Shows the value of the column, unless the text is being saved.
	 */
	public void notifyRepaint()
	{
		if (saving)
		{
			return;
		}

		try
		{
			// An unbound editor treats the value as null, which clears any text below.
			String sValue = dataRow == null || columnName == null ? null : dataRow.getValueAsString(columnName);
			String sText = editorComponent.getText();

			// A null value and an empty text count as equal, so an empty editor is not rewritten;
			// otherwise the text is only replaced when it differs, which keeps the caret during
			// normal repaints.
			if (!(sValue == null ? sText == null || sText.length() == 0 : sValue.equals(sText)))
			{
				// Guards against a save being triggered while the text is being replaced, which
				// would write the old text back.
				saving = true;

				try
				{
					editorComponent.setText(sValue);
				}
				finally
				{
					saving = false;
				}
			}

			// The text is only editable while both row and column are set.
			editorComponent.setEditable(dataRow != null && columnName != null);
		}
		catch (ModelException me)
		{
			// A read failure is only logged, and the text stays as it was.
			debug(me);
		}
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
		// Moves the control registration from the old row to the new one, so only the current row
		// sends repaint and save calls.
		if (dataRow != null)
		{
			dataRow.removeControl(this);
		}

		dataRow = pDataRow;

		if (dataRow != null)
		{
			dataRow.addControl(this);
		}

		// Shows the new row's value right away, and makes the text read-only if the column is not
		// set yet.
		notifyRepaint();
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

		notifyRepaint();
	}

	//****************************************************************
	// Inner classes
	//****************************************************************

	/**
	 * The <code>TextEditorComponent</code> is an external text component: the component that is
	 * shown (e.g. a scroll pane) and the text component inside it.
	 */
	public static class TextEditorComponent
	{
		/** The shown component. */
		private Component component;

		/** The text component. */
		private JTextComponent textComponent;

		/**
		 * Creates a new instance of <code>TextEditorComponent</code>.
		 *
		 * @param pComponent the shown component
		 * @param pTextComponent the text component
		 */
		public TextEditorComponent(Component pComponent, JTextComponent pTextComponent)
		{
			component = pComponent;
			textComponent = pTextComponent;
		}

		/**
		 * Gets the shown component.
		 *
		 * @return the component
		 */
		public Component getComponent()
		{
			return component;
		}

		/**
		 * Gets the text component.
		 *
		 * @return the text component
		 */
		public JTextComponent getTextComponent()
		{
			return textComponent;
		}

		/**
		 * Gets the text.
		 *
		 * @return the text
		 */
		public String getText()
		{
			return textComponent.getText();
		}

		/**
		 * Sets the text.
		 *
		 * @param pText the text
		 */
		public void setText(String pText)
		{
			textComponent.setText(pText);
			// The caret goes back to the start after each load, so long texts are shown from the
			// top.
			textComponent.setCaretPosition(0);
		}

		/**
		 * Sets whether the text can be edited.
		 *
		 * @param pEditable <code>true</code> if editable
		 */
		public void setEditable(boolean pEditable)
		{
			textComponent.setEditable(pEditable);
		}
	}
}
