package com.obnodor.rad.server.http.rest.bean.request.api.dal;

/**
 * Command for fetching meta data from the server.
 */
public class MetaDataRequest extends DataAccessLayerRequest
{
    /**
     * Sets the column names.
     * 
     * @param pColumnNames the column names
     */
    public void setColumnNames(String[] pColumnNames)
    {
        // The names go in as an array and are read back as a String array with getArray.
        put("columnNames", pColumnNames);
    }
    
    /**
     * Gets the column names.
     * @return the column names
     */
    public String[] getColumnNames()
    {
        return getArray(String.class, "columnNames");
    }
}
