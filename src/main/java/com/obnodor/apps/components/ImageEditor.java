/*
 * Binds an editor to a binary column and renders the column through an image viewer cell editor,
 * which the default constructor installs.
 */
package com.obnodor.apps.components;

import jvx.rad.genui.celleditor.UIImageViewer;
import jvx.rad.genui.control.UIEditor;
import jvx.rad.model.IDataRow;

/**
 * An <code>ImageEditor</code> shows the image stored in a binary column.
 */
public class ImageEditor extends UIEditor
{
	/**
	 * Creates a new instance of <code>ImageEditor</code>.
	 */
	public ImageEditor()
	{
		super();

		setCellEditor(new UIImageViewer());
	}

	/**
	 * Creates a new instance of <code>ImageEditor</code> for a column of a data row.
	 *
	 * @param pDataRow the data row
	 * @param pColumnName the binary column
	 */
	public ImageEditor(IDataRow pDataRow, String pColumnName)
	{
		// Chaining to the default constructor installs the image viewer before the data row and
		// column are bound.
		this();

		setDataRow(pDataRow);
		setColumnName(pColumnName);
	}
}
