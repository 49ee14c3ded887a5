package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

import com.obnodor.rad.ui.web.impl.control.WebCellFormat;
import com.obnodor.util.ArrayUtil;

import java.io.Serializable;
import java.util.List;

/**
 * The <code>RecordFormat</code> compacts and optimizes format information
 * so that it could be transferred easier.
 * 
 */
public class RecordFormat implements Serializable
{

	/** {@link WebCellFormat} as invalid entry for an cell, e.g. no or wrong data records.*/
	private static final WebCellFormat INVALID = new WebCellFormat(null, null, null, null, null, -1);
	
    /** The format entries. */
    private List<String> format;
    
    /** The format records. */
    private List<int[]> records;

    /** The total number of columns. */
    private int iColCount = -1;
    /** The total number of added entries. */
    private int iAddCount = 0;
    
    /**
     * Creates an empty <code>RecordFormat</code> instance.
     */
    public RecordFormat()
    {
    }
    
    /**
     * Creates a <code>RecordFormat</code> instance.
     * 
     * @param pColumns
     *            the number of columns
     */
    public RecordFormat(int pColumns)
    {
        iColCount = pColumns;
        
        format = new ArrayUtil<String>();
        // Slot 0 is reserved for null, so index 0 means no format and real formats start at 1.
        format.add(null);
        records = new ArrayUtil<int[]>();
    }
    
    /**
     * Sets the format entry list.
     * 
     * @param pFormat
     *            the format entries
     */
    public void setFormat(List<String> pFormat)
    {
        format = pFormat;
    }
    
    /**
     * Gets the format entry list.
     * 
     * @return the format entry list
     */
    public List<String> getFormat()
    {
        return format;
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
    	add(INVALID);
    }

    /**
     * Adds a cell format to an internal cache.
     * 
     * @param pFormat
     *            the format of the cell, might be null
     */
    public void add(WebCellFormat pFormat)
    {
        if (iColCount <= 0)
        {
            throw new IllegalArgumentException("Number of columns [" + iColCount + "] is too small!");
        }
        
        int idx;
        
        // Compared by identity, so only the INVALID constant yields -1. A WebCellFormat equal to
        // it still goes through getAsString.
        if (pFormat == INVALID)
        {
        	idx = -1;
        }
        else if (pFormat == null)
	    {
	    	idx = 0;
	    }
        else
        {
	        String sFormat = pFormat.getAsString();
	        
	        // Formats are deduplicated by their string form with a linear search, so a repeated
	        // format reuses its earlier index.
	        idx = format.indexOf(sFormat);
	        if (idx < 0)
	        {
	            format.add(sFormat);
	
	            idx = format.size() - 1;
	        }
        }
        
        // Row-major placement: with 4 columns the 9th cell (iAddCount 8) lands in row 2, column 0.
        int iRow = iAddCount / iColCount;
        int iCol = iAddCount % iColCount;
        
        int[] row;
        
        if (iRow > records.size() - 1)
        {
            row = new int[iColCount];
            records.add(row);
        }
        else
        {
            row = records.get(iRow);
        }
        
        row[iCol] = idx;
        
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
     * Additionally a row with only the format id 0 is reduced to an empty row.
     * 
     * @param pRow
     *            the row array
     * @return an optimized row
     */
    private int[] optimizeRow(int[] pRow)
    {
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
                i = -1;
            }
        }
        
        if (iLast < pRow.length - 1)
        {
            // A row of only 0 becomes empty, e.g. [0, 0, 0] gives []. A single-column [0] is kept
            // because nothing was trimmed, and all -1 shrinks to [-1], not to empty.
            if (idx == 0 && iLast == 0)
            {
                return new int[0];
            }
            // Otherwise one entry of the trailing run remains, e.g. [2, 1, 1] gives [2, 1].
            return ArrayUtil.truncate(pRow, iLast + 1);
        }
        
        return pRow;
    }

}   // RecordFormat
