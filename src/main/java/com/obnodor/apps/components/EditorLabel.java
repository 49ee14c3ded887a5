/*
 * Shows a column's label as label text, taken from the column definition of either a set data row
 * and column or the row and column of an editor. The getters fall back to the editor for each part
 * that was not set, and every setter recomputes the text through them. The text is only computed
 * when a setter is called, so later changes to the editor's binding do not refresh it.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.component.UILabel;
import jvx.rad.model.ColumnDefinition;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.ui.control.IEditor;

/**
 * An <code>EditorLabel</code> shows the label of a column, given as data row and column, or as the
 * editor of the column.
 */
public class EditorLabel extends UILabel
{
	/** The data row. */
	private transient IDataRow dataRow;

	/** The column. */
	private String columnName;

	/** The editor. */
	private transient IEditor editor;

	/**
	 * Creates a new instance of <code>EditorLabel</code>.
	 */
	public EditorLabel()
	{
		super();
	}

	/**
	 * Creates a new instance of <code>EditorLabel</code> for a column of a data row.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the column
	 */
	public EditorLabel(IDataRow pDataRow, String pColumnName)
	{
		this();

		// The row is set before the column, so the first update finds no column and changes
		// nothing; the label is computed when the column is set.
		setDataRow(pDataRow);
		setColumnName(pColumnName);
	}

	/**
	 * Shows the label of the column.
	 */
	private void updateLabel()
	{
		IDataRow row = getDataRow();
		String sColumn = getColumnName();

		// If either part is still missing, the current text is kept unchanged.
		if (row != null && sColumn != null)
		{
			try
			{
				ColumnDefinition coldef = row.getRowDefinition().getColumnDefinition(sColumn);

				// An explicit column label wins; otherwise the column definition's default label
				// is shown.
				setText(coldef.getLabel() != null ? coldef.getLabel() : coldef.getDefaultLabel());
			}
			catch (ModelException me)
			{
				// An unknown column makes the lookup throw, and the text is derived from the
				// column name alone.
				setText(ColumnDefinition.createDefaultLabel(sColumn));
			}
		}
	}

	/**
	 * Gets the data row: the set data row, or the data row of the editor.
	 *
	 * @return the data row
	 */
	public IDataRow getDataRow()
	{
		// The set row always wins; the editor's row is used only while no row is set.
		// getColumnName follows the same rule.
		if (dataRow == null && editor != null)
		{
			return editor.getDataRow();
		}

		return dataRow;
	}

	/**
	 * Sets the data row.
	 *
	 * @param pDataRow the data row
	 */
	public void setDataRow(IDataRow pDataRow)
	{
		dataRow = pDataRow;

		updateLabel();
	}

	/**
	 * Gets the column: the set column, or the column of the editor.
	 *
	 * @return the column
	 */
	public String getColumnName()
	{
		if (columnName == null && editor != null)
		{
			return editor.getColumnName();
		}

		return columnName;
	}

	/**
	 * Sets the column.
	 *
	 * @param pColumnName the column
	 */
	public void setColumnName(String pColumnName)
	{
		columnName = pColumnName;

		updateLabel();
	}

	/**
	 * Gets the editor whose column label is shown.
	 *
	 * @return the editor
	 */
	public IEditor getEditor()
	{
		return editor;
	}

	/**
	 * Sets the editor whose column label is shown, if no data row and column are set.
	 *
	 * @param pEditor the editor
	 */
	public void setEditor(IEditor pEditor)
	{
		editor = pEditor;

		updateLabel();
	}
}
