package com.obnodor.rad.server.http.rest.bean.request.api.dal;

import com.obnodor.rad.server.http.rest.bean.application.ui.dal.FilterCondition;

/**
 * Filter related request parameters used to either display a filter dialog or apply the filter to the server.
 */
public class FilterRequest extends FetchRequest
{
    /**
     * Sets the filter condition contained in this request.
     * 
     * @param pCondition the condition
     */
    public void setCondition(FilterCondition pCondition)
    {
        // The condition is written under "filterCondition", which is also the key
        // getFilterCondition reads back.
        put("filterCondition", pCondition);
    }
    
    /**
     * Gets the filter condition.
     * @return the condition
     */
    public FilterCondition getFilterCondition()
    {
        // The typed get is used so the stored value is returned as a FilterCondition rather than a
        // raw object.
        return get(FilterCondition.class, "filterCondition");
    }
    
    /**
     * Sets the editor component id used to display the filter dialog.
     * 
     * @param pId the id of the filter editor component 
     */
    public void setEditorComponentId(String pId)
    {
        put("editorComponentId", pId);
    }
    
    /**
     * Gets the id of the editor component to be used to display the filter dialog.
     * @return the editor component id
     */
    public String getEditorComponentId()
    {
        return getString("editorComponentId");
    }
    
    /**
     * Sets the value of the filter.
     * 
     * @param pValue the value
     */
    public void setValue(Object pValue)
    {
        // This value is stored under "value", separate from the inherited "filter" key that
        // RecordRequest uses.
        put("value", pValue);
    }
    
    /**
     * Gets the value of the filter.
     * @return the value of the filter
     */
    public Object getValue()
    {
        return get("value");
    }
}
