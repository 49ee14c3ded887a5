package com.obnodor.rad.server.http.rest.bean.request.api.dal;

import com.obnodor.rad.server.http.rest.bean.application.ui.dal.Filter;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Request parameters for a multi data book selection. 
 */
public class SelectRecordTreeRequest extends ApplicationRequest
{
    /**
     * Sets the data providers ids.
     * 
     * @param pDataProvider the data provider ids
     */
    public void setDataProvider(String[] pDataProvider)
    {
        // This request extends ApplicationRequest directly, so "dataProvider" holds an array here
        // and no single-id accessor is inherited.
        put("dataProvider", pDataProvider);
    }
    
    /**
     * Gets the data providers ids.
     * @return the data provider ids
     */
    public String[] getDataProvider()
    {
        return getArray(String.class, "dataProvider");
    }
    
    /**
     * Sets the filters.
     * 
     * @param pFilter the filters
     */
    public void setFilter(Filter[] pFilter)
    {
        put("filter", pFilter);
    }
    
    /**
     * Gets the filters.
     * @return the filters
     */
    public Filter[] getFilter()
    {
        // The filters are kept in a separate array; nothing here checks that it is as long as the
        // data provider array.
        return getArray(Filter.class, "filter");
    }
}
