package jvx.rad.model.event;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataPage;
import jvx.rad.model.IDataRow;

/**
 * Decides per cell whether it is read only.
 */
public interface IReadOnlyChecker
{
	/**
	 * Gets whether a cell is read only.
	 * 
	 * @param pDataBook the data book
	 * @param pDataPage the data page of the row
	 * @param pDataRow the row
	 * @param pColumnName the column name
	 * @param pRowNumber the row index in the page
	 * @param pColumnNumber the column index
	 * @return <code>true</code> if the cell is read only
	 * @throws Throwable if the check fails
	 */
	public boolean isReadOnly(IDataBook pDataBook, IDataPage pDataPage, IDataRow pDataRow, String pColumnName, int pRowNumber, int pColumnNumber) throws Throwable;

}	// IReadOnlyChecker
