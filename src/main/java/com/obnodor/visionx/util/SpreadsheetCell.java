package com.obnodor.visionx.util;

import com.obnodor.util.type.CommonUtil;

/**
 * Represents a spreadsheet cell.
 */
final class SpreadsheetCell 
{
    /** The spreadsheet instance for which the cell was initially created. */
    final Spreadsheet sheet;
    
    /** The trimmed cell text. */
    String text;
    
    /** The counter for this cell, starts with 1. */
    int count;

    /**
     * Creates new instance of <code>SpreadsheetCell</code>.
     * 
     * @param pSpreadsheet the spreadsheet instance
     * @param pText the cell text
     */
    SpreadsheetCell(Spreadsheet pSpreadsheet, String pText) 
    {
        sheet = pSpreadsheet;
        // The count starts at 1 because the cell itself is the first occurrence.
        count = 1;

        if (pText != null)
        {
            // Text is trimmed on creation, and strings are trimmed again in equals, so " a " is
            // equal to "a".
            text = pText.trim();
        }
        else
        {
            text = null;
        }
    }

    
    //-----------------------------------------------------------------------------------------------------------------

    @Override
    public String toString() 
    {
      return text;
    }
    
    
    //-----------------------------------------------------------------------------------------------------------------
    
    @Override
    public int hashCode() 
    {
      // A null text uses the fixed hash 7, so all cells without text fall into the same hash
      // bucket.
      return text == null ? 7 : text.hashCode();
    }

    @Override
    public boolean equals(Object pObj) 
    {
      if (pObj == this) 
      {
        return true;
      }
      
      // A null argument counts as equal when the text is null, so a cell without text equals null.
      if (pObj == null) 
      {
        return CommonUtil.equals(text, null);
      }
      
      // The comparison with a String is not symmetric: the cell can equal a string, but
      // String.equals never returns true for a cell.
      if (pObj instanceof String) 
      {
        return CommonUtil.equals(text, ((String)pObj).trim());
      }
      
      if (pObj instanceof SpreadsheetCell) 
      {
        return CommonUtil.equals(text, ((SpreadsheetCell)pObj).text);
      }
      
      return false;
    }
}
