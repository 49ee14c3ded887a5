package jvx.rad.ui.control;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;

/**
 * The <code>ICellToolTip</code> decides the tooltip of each cell of a table.
 */
public interface ICellToolTip
{
	/**
	 * Gets the tooltip of a cell, or <code>null</code> for none.
	 * 
	 * @param pDataBook the data book
	 * @param pDataPage the data page
	 * @param pDataRow the data row
	 * @param pColumnName the column name
	 * @param pRow the row
	 * @param pColumn the column
	 * @return the tooltip of a cell, or <code>null</code> for none
	 */
	public String getToolTipText(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColumnName, int pRow, int pColumn);
}
