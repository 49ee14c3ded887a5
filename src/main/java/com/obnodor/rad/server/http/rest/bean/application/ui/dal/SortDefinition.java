package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

import com.obnodor.util.type.StringUtil;

import java.io.Serializable;

/**
 * The <code>SortDefinition</code> contains a sort definition for a data book column.
 * 
 */
public class SortDefinition implements Serializable
{

    /**
     * Enums for sort modes.
     */
    public static enum SortMode
    {
        
        /** No sorting. */
        None,
        
        /** Ascending sorting. */
        Ascending,
        
        /** Descending sorting. */
        Descending;
        
    }
    
    /** The column name. */
    private String columnName;
    
    /** The sort mode. */
    private String mode = SortMode.None.toString().toLowerCase();

    /**
     * Creates an empty <code>SortDefinition</code> instance.
     */
    public SortDefinition()
    {
    }
    
    /**
     * Creates a <code>SortDefinition</code> instance.
     * 
     * @param pColumnName
     *            the column name
     * @param pMode
     *            the sort mode
     */
    public SortDefinition(String pColumnName, SortMode pMode)
    {
        columnName = pColumnName;
        // Unlike setMode, a null mode here throws NullPointerException.
        mode = pMode.toString().toLowerCase();
    }
   
    /**
     * Sets the column name.
     * 
     * @param pColumnName
     *            the column name
     */
    public void setColumnName(String pColumnName)
    {
        columnName = pColumnName;
    }
    
    /**
     * Gets the column name.
     * 
     * @return the column name
     */
    public String getColumnName()
    {
        return columnName;
    }
   
    /**
     * Sets the sort mode.
     * 
     * @param pMode
     *            the sort mode
     */
    public void setMode(SortMode pMode)
    {
        if (pMode == null)
        {
            mode = null; 
        }
        else
        {
            // Stored lower case, e.g. Ascending becomes "ascending". The field starts as "none".
            mode = pMode.toString().toLowerCase();
        }
    }
    
    /**
     * Gets the sort mode.
     * 
     * @return the sort mode
     */
    public SortMode getMode()
    {
        if (mode == null)
        {
            // A null mode reads as None, so setMode(null) and None read back the same.
            return SortMode.None;
        }
        
        // Upper-casing the first letter restores the constant name. Any other text throws
        // IllegalArgumentException.
        return SortMode.valueOf(StringUtil.firstCharUpper(mode));
    }

}   // SortDefinition
