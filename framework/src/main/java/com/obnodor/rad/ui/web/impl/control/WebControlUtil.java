/*
 * Holds the shared plumbing of the web controls. bind moves a control from one data row to
 * another: it removes the control from the old row and from the launcher registration, then adds
 * it to the new row and registers it there. getCellFormat asks a cell formatter for the format of
 * one column. For a data book it uses the book's selected row; for a plain row it uses row index
 * 0. Any failure is reported and yields null.
 */
package com.obnodor.rad.ui.web.impl.control;

import com.obnodor.rad.ui.web.impl.WebComponent;
import com.obnodor.rad.ui.web.impl.WebLauncher;

import jvx.rad.model.IDataBook;
import jvx.rad.model.IDataRow;
import jvx.rad.model.ui.IControl;
import jvx.rad.ui.control.ICellFormat;
import jvx.rad.ui.control.ICellFormatter;
import jvx.rad.util.ExceptionHandler;

/**
 * Binds the web controls to their data rows: a control is a control of its data row (so it is notified
 * about changes) and is registered at the launcher of the session (so the launcher knows the data rows
 * that the client needs).
 */
final class WebControlUtil
{
	/**
	 * Invisible constructor, because the <code>WebControlUtil</code> is a utility class.
	 */
	private WebControlUtil()
	{
	}
	
	/**
	 * Moves a control from its old data row to the new one.
	 * 
	 * @param pControl the control
	 * @param pOld the old data row or <code>null</code>
	 * @param pNew the new data row or <code>null</code>
	 */
	static void bind(WebComponent pControl, IDataRow pOld, IDataRow pNew)
	{
		// When both rows are the same object, including both null, nothing is removed and
		// re-added.
		if (pOld == pNew)
		{
			return;
		}
		
		// Every caller must itself be an IControl; otherwise this cast throws ClassCastException.
		IControl control = (IControl)pControl;
		
		WebLauncher launcher = pControl.getLauncher();
		
		if (pOld != null)
		{
			pOld.removeControl(control);
			
			// Without a launcher only the data row membership changes; no registration is made or
			// removed.
			if (launcher != null)
			{
				launcher.unregister(pOld, control);
			}
		}
		
		// The old row is handled first, so the control is never bound to both rows at once.
		if (pNew != null)
		{
			pNew.addControl(control);
			
			if (launcher != null)
			{
				launcher.register(pNew, control);
			}
		}
	}
	
	/**
	 * Gets the cell format of the selected row for a column.
	 * 
	 * @param pFormatter the formatter or <code>null</code>
	 * @param pDataRow the data row or book
	 * @param pColumnName the column
	 * @return the format or <code>null</code> if there is no formatter or no data
	 */
	static ICellFormat getCellFormat(ICellFormatter pFormatter, IDataRow pDataRow, String pColumnName)
	{
		// Any missing argument returns null without asking the formatter.
		if (pFormatter == null || pDataRow == null || pColumnName == null)
		{
			return null;
		}
		
		try
		{
			// The column index is looked up before the branch, so both formatter calls receive it.
			int iColumn = pDataRow.getRowDefinition().getColumnDefinitionIndex(pColumnName);
			
			if (pDataRow instanceof IDataBook)
			{
				IDataBook book = (IDataBook)pDataRow;
				
				int iRow = book.getSelectedRow();
				
				// A book with no selected row has no format.
				if (iRow < 0)
				{
					return null;
				}
				
				// Passes the book, its current data page, the selected row and its index.
				return pFormatter.getCellFormat(book, book.getDataPage(), book.getDataRow(iRow), pColumnName, iRow, iColumn);
			}
			
			// A plain data row has no book or page, so it is passed as row index 0.
			return pFormatter.getCellFormat(null, null, pDataRow, pColumnName, 0, iColumn);
		}
		catch (Throwable th)
		{
			// Every failure, including an unknown column, is handed to ExceptionHandler, and null
			// is returned so the caller can go on.
			ExceptionHandler.raise(th);
			
			return null;
		}
	}
	
}	// WebControlUtil
