package com.obnodor.rad.server.http.rest.bean.request.api.dal;

/**
 * Command used to apply the changes of a resource or editor back to the server.
 */
public class SetValuesRequest extends RecordRequest
{
    /**
     * Sets the values.
     * 
     * @param pValues the values
     */
    public void setValues(Object[] pValues)
    {
        // The values array is passed to put and read back with getArray as Object[].
        put("values", pValues);
    }
    
    /**
     * Gets the values.
     * @return the values
     */
    public Object[] getValues()
    {
        return getArray(Object.class, "values");
    }
    
    /**
     * Sets the editor column name.
     * 
     * @param pColumnName the editor column name
     */
    public void setEditorColumnName(String pColumnName)
    {
        // The editor column name is kept apart from the inherited column names array.
        put("editorColumnName", pColumnName);
    }
    
    /**
     * Gets the editor column name.
     * @return the editor column name
     */
    public String getEditorColumnName()
    {
        return getString("editorColumnName");
    }
}
