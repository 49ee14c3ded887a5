package com.obnodor.rad.server.http.rest.bean.request.api.dal;

/**
 * Base request for commands relating to a column.
 */
public class ColumnRequest extends DataAccessLayerRequest
{
    /**
     * Sets the column name.
     * 
     * @param pColumnName the column name
     */
    public void setColumnName(String pColumnName)
    {
        // Subclasses such as ColumnWidthRequest and SortRequest reuse this "columnName" key for
        // the column they act on.
        put("columnName", pColumnName);
    }
    
    /**
     * Gets the column name.
     * @return the column name
     */
    public String getColumnName()
    {
        return getString("columnName");
    }
}
