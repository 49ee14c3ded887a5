package com.obnodor.rad.server.http.rest.bean.request.api.comp;

import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;

/**
 * Base request for monitoring or changing the active tab of a {@code JTabbedPane}.
 */
public class TabRequest extends ComponentRequest
{
    /**
     * Sets the index.
     * 
     * @param pIndex the new index
     */
    public void setIndex(int pIndex)
    {
        // The index is stored under the key "index" and read back with getInteger.
        put("index", pIndex);
    }
    
    /**
     * Gets the index.
     * @return the index
     */
    public int getIndex()
    {
        // This getter does not check whether an index was set, unlike the row number getter in
        // RecordRequest.
        return getInteger("index");
    }
}
