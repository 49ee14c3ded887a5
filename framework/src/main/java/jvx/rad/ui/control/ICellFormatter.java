package jvx.rad.ui.control;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;

/**
 * The <code>ICellFormatter</code> decides the format of each cell of a table or editor.
 */
public interface ICellFormatter
{
	/**
	 * Gets the format of a cell, or <code>null</code> for the default format.
	 * 
	 * @param pDataBook the data book
	 * @param pDataPage the data page
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @param pRow the row
	 * @param pColumn the column
	 * @return the format of a cell, or <code>null</code> for the default format
	 */
	public ICellFormat getCellFormat(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColumnName, int pRow, int pColumn);
}
