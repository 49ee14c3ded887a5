package com.obnodor.rad.server.http.rest.bean.request.api.dal;

/**
 * The {@code FetchRequest} contains the information about how to fetch the records information from the server.
 * 
 */
public class FetchRequest extends RecordRequest
{
    /**
     * Sets the starting index as offset if only a part of the data needs to be fetched.
     * 
     * @param pFrom the offset
     * @see #setRowCount(int)
     */
    public void setFromRow(int pFrom)
    {
        // Storing the offset creates the key, which isFromRowSet uses to tell an explicit 0 from
        // no offset at all.
        put("fromRow", pFrom);
    }
    
    /**
     * Checks if the from row offset has been explicitly set.
     * This is needed to differentiate between no offset and an offset of 0.
     * 
     * @return true if an offset was set
     */
    public boolean isFromRowSet()
    {
        // Presence of the key is tested rather than its value, because an offset of 0 and a
        // missing offset both read as 0 otherwise.
        return containsKey("fromRow");
    }
    
    /**
     * Gets the offset of the row to fetch from.
     * @return the offset of the row to fetch from
     */
    public int getFromRow()
    {
        // Callers should check isFromRowSet first, since this getter alone cannot show whether an
        // offset was ever given.
        return getInteger("fromRow");
    }
    
    /**
     * Sets the row count.
     * 
     * @param pCount the number of rows to be fetched
     * @see #setFromRow(int)
     */
    public void setRowCount(int pCount)
    {
        // Together with fromRow this picks a window of rows; for example fromRow 20 with rowCount
        // 10 asks for rows 20 to 29.
        put("rowCount", pCount);
    }
    
    /**
     * Gets the number of rows to be fetched.
     * @return the number of rows to be fetched
     */
    public int getRowCount()
    {
        return getInteger("rowCount");
    }
    
    /**
     * Sets if meta data should be send to the client.
     * 
     * @param pMetaData if the meta data should be returned
     */
    public void setIncludeMetaData(boolean pMetaData)
    {
        put("includeMetaData", pMetaData);
    }
    
    /**
     * Gets if meta data should be send to the client.
     * @return {@code true} if meta data should be send, {@code false} otherwise
     */
    public boolean isIncludeMetaData()
    {
        // The meta data flag is kept separate from reload, so a request may ask for meta data with
        // or without fetching rows.
        return getBoolean("includeMetaData");
    }
    
    /**
     * Sets if the data should be fetched from the server or if only meta data should be returned.
     * 
     * @param pReload if data should be fetched from the server
     */
    public void setReload(boolean pReload)
    {
        put("reload", pReload);
    }
    
    /**
     * Gets if data should be fetched from the server.
     * 
     * @return {@code true} if the data should be fetched from the server, {@code false} otherwise
     */
    public boolean isReload()
    {
        // Unlike fromRow, no presence check exists for this flag, so an unset flag reads back
        // through getBoolean like any stored value.
        return getBoolean("reload");
    }
}
