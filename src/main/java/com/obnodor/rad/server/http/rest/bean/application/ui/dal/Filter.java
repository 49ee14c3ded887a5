package com.obnodor.rad.server.http.rest.bean.application.ui.dal;

import java.io.Serializable;

/**
 * The <code>Filter</code> is a differential POJO for a datasource filter.
 * 
 */
public class Filter implements Serializable
{
   
    /** The column names. */
    private String[] columns;
    /** The values. */
    private Object[] values;
    
    /**
     * Creates an empty <code>Filter</code> instance.
     */
    public Filter()
    {
    }
    
    /**
     * Creates a <code>Filter</code> instance.
     * 
     * @param pColumnNames
     *            the column names
     * @param pValues
     *            the values
     */
    public Filter(String[] pColumnNames, Object[] pValues)
    {
        // Both arrays are kept by reference, with no copy and no length check, so later changes by
        // the caller show in the filter.
        columns = pColumnNames;
        values = pValues;
    }
   
    /**
     * Sets the filter column names.
     * 
     * @param pColumns
     *            the column names
     */
    public void setColumnNames(String[] pColumns)
    {
        // The field is named columns but the accessors use ColumnNames, so the bean property is
        // columnNames.
        columns = pColumns;
    }
    
    /**
     * Gets the filter column names.
     * 
     * @return the column names
     */
    public String[] getColumnNames()
    {
        return columns;
    }
   
    /**
     * Sets the filter values.
     * 
     * @param pValues
     *            the values
     */
    public void setValues(Object[] pValues)
    {
        values = pValues;
    }
    
    /**
     * Gets the filter values.
     * 
     * @return the values
     */
    public Object[] getValues()
    {
        return values;
    }

}   // Filter
