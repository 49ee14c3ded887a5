package com.obnodor.apps.util;

import jvx.rad.model.IDataRow;

/**
 * This class hold an variable identifier.
 */
public class Var
{
    /** The data row of the variable. */
    private IDataRow dataRow;
    
    /** The column name of the variable. */
    private String columnName;
    
    /**
     * Creates a new instance of <code>Var</code>.
     * 
     * @param pDataRow an {@link IDataRow}
     * @param pColumnName the column name of the variable
     */
    public Var(IDataRow pDataRow, String pColumnName)
    {
        // Both values are stored as given; a null row only fails when the Var is later read.
        this.dataRow = pDataRow;
        this.columnName = pColumnName;
    }
    
    /**
     * Gets the {@link IDataRow}.
     * 
     * @return the {@link IDataRow}
     */
    public IDataRow getDataRow()
    {
        return dataRow;
    }
    
    /**
     * Get the name of the column.
     * 
     * @return name of column
     */
    public String getColumnName()
    {
        return columnName;
    }
}
