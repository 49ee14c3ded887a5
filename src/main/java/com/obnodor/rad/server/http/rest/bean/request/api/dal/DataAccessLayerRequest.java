package com.obnodor.rad.server.http.rest.bean.request.api.dal;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * The {@code DataAccessLayerRequest} is the base class for all DAL operations.
 */
public class DataAccessLayerRequest extends ApplicationRequest
{
    /**
     * Sets the id of the data provider contained in this request.
     * 
     * @param pId the data provider id
     */
    public void setDataProvider(String pId)
    {
        // The same "dataProvider" key holds a single id here, while SelectRecordTreeRequest stores
        // an array of ids under it.
        put("dataProvider", pId);
    }
    
    /**
     * Gets the data provider id.
     * @return the data provider id
     */
    public String getDataProvider()
    {
        return getString("dataProvider");
    }
}
