package com.obnodor.apps.components;

import jvx.rad.io.IFileHandle;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ModelException;
import jvx.rad.model.ui.IEditorControl;

/**
 * An <code>IUploadEditorControl</code> stores an uploaded file in a binary column of its data row,
 * and optionally the file name in a column of a file name data row.
 */
public interface IUploadEditorControl extends IEditorControl
{
	/**
	 * Gets the data row for the file name.
	 *
	 * @return the data row, <code>null</code> for the data row of the binary column
	 */
	public IDataRow getFileNameDataRow();

	/**
	 * Sets the data row for the file name.
	 *
	 * @param pDataRow the data row, <code>null</code> for the data row of the binary column
	 * @throws ModelException if the data row can't be used
	 */
	public void setFileNameDataRow(IDataRow pDataRow) throws ModelException;

	/**
	 * Gets the column for the file name.
	 *
	 * @return the column or <code>null</code>
	 */
	public String getFileNameColumnName();

	/**
	 * Sets the column for the file name.
	 *
	 * @param pColumnName the column or <code>null</code>
	 * @throws ModelException if the column can't be used
	 */
	public void setFileNameColumnName(String pColumnName) throws ModelException;

	/**
	 * Gets whether a new row is inserted for every upload.
	 *
	 * @return <code>true</code> if a row is inserted
	 */
	public boolean isInsertOnUpload();

	/**
	 * Sets whether a new row is inserted for every upload.
	 *
	 * @param pInsertOnUpload <code>true</code> to insert a row
	 */
	public void setInsertOnUpload(boolean pInsertOnUpload);

	/**
	 * Gets the last uploaded file.
	 *
	 * @return the file or <code>null</code>
	 */
	public IFileHandle getFileHandle();
}
