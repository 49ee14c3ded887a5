package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

import com.obnodor.util.ArrayUtil;

import java.io.Serializable;
import java.util.List;

/**
 * The <code>ReadOnlyFormat</code> compacts and optimizes read only information so that
 * it could be transferred easier.
 * 
 */
public class ReadOnlyFormat implements Serializable
{
    
    /** The records. */
    private List<int[]> records;

    /** The total number of columns. */
    private int iColCount = -1;
    /** The total number of added entries. */
    private int iAddCount = 0;
    
    /**
     * Creates an empty <code>ReadOnlyFormat</code> instance.
     */
    public ReadOnlyFormat()
    {
    }
    
    /**
     * Creates a <code>ReadOnlyFormat</code> instance.
     * 
     * @param pColumns
     *            the number of columns
     */
    public ReadOnlyFormat(int pColumns)
    {
        // records is created only here. The no-argument constructor leaves the column count at -1
        // and records null, so add throws unless this constructor set a count.
        iColCount = pColumns;
        
        records = new ArrayUtil<int[]>();
    }
    
    /**
     * Sets the records.
     * 
     * @param pRecords
     *            the records
     */
    public void setRecords(List<int[]> pRecords)
    {
        records = pRecords;
    }
    
    /**
     * Gets the records.
     * 
     * @return records
     */
    public List<int[]> getRecords()
    {
        return records;
    }
    
    /**
     * Adds an invalid cell.
     */
    public void addInvalid()
    {
        add(null);
    }

    /**
     * Adds a read only information to an internal cache.
     * 
     * @param pReadOnly
     *            <code>true</code> if the cell is read only, <code>false</code> otherwise; null
     *            means invalid cell, caused by added or removed rows
     */
    public void add(Boolean pReadOnly)
    {
        if (iColCount <= 0)
        {
            throw new IllegalArgumentException("Number of columns [" + iColCount + "] is too small!");
        }
        
        int iValue;
        
        if (pReadOnly == null)
        {
        	// Per-cell encoding is -1 for invalid, 0 for read only and 1 for editable, so true
        	// maps to 0.
        	iValue = -1;
        }
        else
        {
	        iValue = pReadOnly ? 0 : 1;
        }
        
        // Cells fill row by row: with 3 columns the 7th add (iAddCount 6) goes to row 2, column 0.
        int iRow = iAddCount / iColCount;
        int iCol = iAddCount % iColCount;
        
        int[] row;
        
        // A new row starts at full width and is shortened only once its last column is written, so
        // a partly filled final row keeps trailing zeros.
        if (iRow > records.size() - 1)
        {
            row = new int[iColCount];
            records.add(row);
        }
        else
        {
            row = records.get(iRow);
        }
        
        row[iCol] = iValue;
        
        if (iCol == iColCount - 1)
        {
            int[] opt = optimizeRow(row);
            
            if (opt != row)
            {
                records.set(iRow, opt);
            }
        }
        
        iAddCount++;
    }
    
    /**
     * Optimizes the row by removing trailing duplicates (e.g. 0 0 1 1 1 becomes 0 0 1).
     * 
     * @param pRow
     *            the row array
     * @return an optimized row
     */
    private int[] optimizeRow(int[] pRow)
    {
        // Keeps one entry of the trailing run: [0, 1, 1, 1] becomes [0, 1] and [1, 1, 1] becomes
        // [1]. A row never drops below one entry.
        int iLast = pRow.length - 1;
        
        int idx = pRow[iLast];
        for (int i = iLast - 1; i >= 0; i--)
        {
            if (idx == pRow[i])
            {
                iLast = i;
            }
            else
            {
                // Setting i to -1 ends the loop at the first differing value.
                i = -1;
            }
        }
        
        if (iLast < pRow.length - 1)
        {
            return ArrayUtil.truncate(pRow, iLast + 1);
        }
        
        return pRow;
    }

}   // ReadOnlyFormat
