package com.obnodor.rad.server.http.rest.bean.request.api.dal;

import com.obnodor.rad.server.http.rest.bean.application.ui.dal.SortDefinition;

/**
 * The {@code SortRequest} allows the sorting of the ui information based on a specific column.
 */
public class SortRequest extends ColumnRequest
{
    public void setSortDefinition(SortDefinition[] pSortDefinition)
    {
        // This holds a whole array of sort definitions even though the request also names a single
        // column.
        put("sortDefinition", pSortDefinition);
    }
    
    public SortDefinition[] getSortDefinition()
    {
        return getArray(SortDefinition.class, "sortDefinition");
    }
}
