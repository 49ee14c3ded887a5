package com.obnodor.rad.server.http.rest.bean.request.api.dal;

/**
 * Parent class for all commands which act on the internal ordering of a data book like deleting or reverting records
 * and operate on either the selected or all records.
 */
public class RecordOperationRequest extends DataAccessLayerRequest
{
    /**
     * Sets if only the selected records should be affected by this operation.
     * 
     * @param pOnlySelected if only the selected records should be influenced
     */
    public void setOnlySelected(boolean pOnlySelected)
    {
        // Subclasses share this flag to choose between acting on the selected records and acting
        // on all records.
        put("onlySelected", pOnlySelected);
    }
    
    /**
     * Gets if only the selected records should be affected by this operation.
     * @return {@code true} if only the selected records should be affected, {@code false} otherwise
     */
    public boolean isOnlySelected()
    {
        // An unset flag is read through getBoolean like any stored value, with no presence check.
        return getBoolean("onlySelected");
    }
}
