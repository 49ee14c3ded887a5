package com.obnodor.rad.server.http.rest.bean.request.api.dal;

/**
 * Parameters for selecting a record of a data book.
 */
public class SelectRecordRequest extends RecordRequest
{
    /**
     * Sets if the data provider should fetch the columns selected in this request.
     * 
     * @param pFetch {@code true} to fetch, {@code false} otherwise
     */
    public void setFetch(boolean pFetch)
    {
        // The fetch flag goes with the selected column names and decides whether their data is
        // fetched.
        put("fetch", pFetch);
    }
    
    /**
     * Gets if the data provider should fetch the columns.
     * @return {@code true} if the columns selected should be fetched, {@code false} otherwise
     */
    public boolean isFetch()
    {
        return getBoolean("fetch");
    }
    
    /**
     * Sets the selected column by name.
     * 
     * @param pColumnName the column name
     * @see #getSelectedColumnName()
     */
    public void setSelectedColumnName(String pColumnName)
    {
        // The column name is stored under "selectedColumn", not "columnName", so it does not
        // collide with the inherited column list.
        put("selectedColumn", pColumnName);
    }
    
    /**
     * Gets the name of the selected column.
     * @return the selected column
     */
    public String getSelectedColumnName()
    {
        return getString("selectedColumn");
    }

    /**
     * Checks if a property for selecting a specific column is available.
     *
     * @return true if a column name property is available.
     */
    public final boolean hasSelectedColumn()
    {
        // This method is final, so subclasses cannot change how the presence of a selected column
        // is detected.
        return containsKey("selectedColumn");
    }

}
