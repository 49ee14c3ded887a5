/*
 * Provides static row helpers on top of the Apache POI Sheet and Row API: it reads row and cell
 * bounds, row heights, and moves rows to insert or remove space. Row indices are zero-based and
 * ranges are inclusive of both ends. Missing rows in a range are skipped when reading, or get -1
 * as their height, so sparse sheets can be handled without null checks by the caller.
 */
package com.obnodor.report.xls;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

/**
 * The {@link XlsUtil} offers row operations on spreadsheets for the report workers and parsers.
 */
public final class XlsUtil
{
	/**
	 * Invisible constructor, because the {@link XlsUtil} is a utility class.
	 */
	private XlsUtil()
	{
	}
	
	/**
	 * Gets the index of the first row of a sheet.
	 * 
	 * @param pSheet the sheet
	 * @return the index, <code>0</code> for an empty sheet
	 */
	public static int getFirstRow(Sheet pSheet)
	{
		// POI may report a negative first row index for a sheet without rows; the max clamps that
		// to 0.
		return Math.max(0, pSheet.getFirstRowNum());
	}
	
	/**
	 * Gets the index of the last row of a sheet.
	 * 
	 * @param pSheet the sheet
	 * @return the index, <code>0</code> for an empty sheet
	 */
	public static int getLastRow(Sheet pSheet)
	{
		// A negative last row index is clamped to 0 as well, so an empty sheet and a sheet with
		// only row 0 give the same result.
		return Math.max(0, pSheet.getLastRowNum());
	}
	
	/**
	 * Gets the index of the last cell in the rows of a range.
	 * 
	 * @param pSheet the sheet
	 * @param pFirstRow the first row
	 * @param pLastRow the last row
	 * @return the largest last cell index, <code>0</code> if the rows have no cells
	 */
	public static int getMaxCells(Sheet pSheet, int pFirstRow, int pLastRow)
	{
		int iMax = 0;
		
		for (int i = pFirstRow; i <= pLastRow; i++)
		{
			Row row = pSheet.getRow(i);
			
			if (row != null)
			{
				// getLastCellNum is one past the last cell index, or -1 for a row without cells.
				// Example: cells in columns 0 to 2 give 3, so the index is 2; a row with no cells
				// gives -2, which max ignores.
				iMax = Math.max(iMax, row.getLastCellNum() - 1);
			}
		}
		
		return iMax;
	}
	
	/**
	 * Gets whether a row of a range has another height than the default height of the sheet.
	 * 
	 * @param pSheet the sheet
	 * @param pFirstRow the first row
	 * @param pLastRow the last row
	 * @return <code>true</code> if a row has an own height
	 */
	public static boolean hasDifferentRowHeight(Sheet pSheet, int pFirstRow, int pLastRow)
	{
		// The default height is read once and compared in the sheet's internal units, so a row
		// counts as different only if its stored height differs.
		short shDefault = pSheet.getDefaultRowHeight();
		
		for (int i = pFirstRow; i <= pLastRow; i++)
		{
			Row row = pSheet.getRow(i);
			
			// Rows that do not exist cannot have their own height and are skipped.
			if (row != null && row.getHeight() != shDefault)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Gets the heights of the rows of a range.
	 * 
	 * @param pSheet the sheet
	 * @param pFirstRow the first row
	 * @param pLastRow the last row
	 * @return the heights in points, <code>-1</code> for missing rows
	 */
	public static float[] getRowHeights(Sheet pSheet, int pFirstRow, int pLastRow)
	{
		// Ranges are inclusive. Example: rows 3 to 5 give an array of 3 heights at positions 0 to
		// 2, and a reversed range gives an empty array.
		float[] faHeights = new float[Math.max(0, pLastRow - pFirstRow + 1)];
		
		for (int i = pFirstRow; i <= pLastRow; i++)
		{
			Row row = pSheet.getRow(i);
			
			// The -1 for a missing row matches setRowHeight, which leaves a row's height unchanged
			// when given a negative value, so heights read here can be written back directly.
			faHeights[i - pFirstRow] = row == null ? -1 : row.getHeightInPoints();
		}
		
		return faHeights;
	}
	
	/**
	 * Sets the height of a row.
	 * 
	 * @param pRow the row
	 * @param pHeight the height in points, a negative height keeps the height
	 */
	public static void setRowHeight(Row pRow, float pHeight)
	{
		// A null row and a negative height are both ignored, so entries for missing rows from
		// getRowHeights change nothing.
		if (pRow != null && pHeight >= 0)
		{
			pRow.setHeightInPoints(pHeight);
		}
	}
	
	/**
	 * Inserts empty rows: the rows from a row on are moved down.
	 * 
	 * @param pSheet the sheet
	 * @param pStartRow the first row that is moved
	 * @param pMaxRow the last row of the sheet that is moved
	 * @param pCount the number of inserted rows
	 * @param pUpdateRowHeight <code>true</code> to move the row heights with the rows
	 */
	public static void insertRows(Sheet pSheet, int pStartRow, int pMaxRow, int pCount, boolean pUpdateRowHeight)
	{
		// A count of zero or less, or a start row after pMaxRow, leaves the sheet unchanged.
		// Example: start 5, max 10, count 2 moves rows 5 to 10 down to 7 to 12, so rows 5 and 6
		// become free.
		if (pCount > 0 && pStartRow <= pMaxRow)
		{
			pSheet.shiftRows(pStartRow, pMaxRow, pCount, pUpdateRowHeight, false);
		}
	}
	
	/**
	 * Removes rows: the rows after the range are moved up.
	 * 
	 * @param pSheet the sheet
	 * @param pFirstRow the first removed row
	 * @param pLastRow the last removed row
	 * @param pMaxRow the last row of the sheet
	 * @param pUpdateRowHeight <code>true</code> to move the row heights with the rows
	 */
	public static void removeRows(Sheet pSheet, int pFirstRow, int pLastRow, int pMaxRow, boolean pUpdateRowHeight)
	{
		// The removed rows are deleted first so the shift below moves later rows into empty
		// places.
		for (int i = pFirstRow; i <= pLastRow; i++)
		{
			Row row = pSheet.getRow(i);
			
			if (row != null)
			{
				pSheet.removeRow(row);
			}
		}
		
		// Only rows below the removed range are moved. Example: removing rows 2 to 4 with max 10
		// shifts rows 5 to 10 up by 3, so row 5 becomes row 2; if the range ends at pMaxRow
		// nothing is shifted.
		if (pLastRow < pMaxRow)
		{
			pSheet.shiftRows(pLastRow + 1, pMaxRow, -(pLastRow - pFirstRow + 1), pUpdateRowHeight, false);
		}
	}
	
}	// XlsUtil
