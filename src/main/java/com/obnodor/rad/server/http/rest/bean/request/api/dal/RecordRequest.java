package com.obnodor.rad.server.http.rest.bean.request.api.dal;

import com.obnodor.rad.server.http.rest.bean.application.ui.dal.Filter;

/**
 * Command for loading the information about the data provider records.
 * This is used for ordering, filter and selection related information.
 * The count and size are not provided as those are needed before fetching data and therefore have to be part of the corresponding command e.g. {@code FetchRequest}.
 * 
 */
public class RecordRequest extends DataAccessLayerRequest
{
    /**
     * Sets the filter contained in this request.
     * 
     * @param pFilter the filter
     */
    public void setFilter(Filter pFilter)
    {
        // The filter is stored whole under "filter" and is read back as a Filter object by
        // getFilter.
        put("filter", pFilter);
    }

    /**
     * Gets the filter.
     * @return the filter
     */
    public Filter getFilter()
    {
        return get(Filter.class, "filter");
    }

    /**
     * Sets the column names used for restricting the transmitted columns.
     * 
     * @param pColumnNames the column names
     * @see #getColumnNames()
     */
    public void setColumnNames(String[] pColumnNames)
    {
        // These column names limit which columns are sent back; subclasses such as FetchRequest
        // inherit this restriction.
        put("columnNames", pColumnNames);
    }
    
    /**
     * Gets the column names which are to be included.
     * @return the list of columns
     */
    public String[] getColumnNames()
    {
        return getArray(String.class, "columnNames");
    }

    /**
     * Sets the row number.
     * 
     * @param pRowNumber the row number
     */
    public void setRowNumber(int pRowNumber)
    {
        put("rowNumber", pRowNumber);
    }

    /**
     * Gets the row number.
     * @return the row number, or -1 if no row number was set
     */
    public int getRowNumber()
    {
        // Presence is checked first so that a row number that was never set can be reported apart
        // from row 0.
        if (containsKey("rowNumber"))
        {
            return getInteger("rowNumber");
        }

        // -1 stands for no row number, which is why a caller should never store -1 as a real row.
        return -1;
    }
}
