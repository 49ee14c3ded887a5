package com.obnodor.rad.server.http.rest.bean.request.api.comp;

import com.obnodor.rad.server.http.rest.bean.request.api.ComponentRequest;

/**
 * Request used to set the value of a component.
 */
public class SetValueRequest extends ComponentRequest
{
    /**
     * Sets the value.
     * 
     * @param pValue the new value
     */
    public void setValue(Object pValue)
    {
        // The value is stored as a plain object with no conversion, so any type the caller passes
        // is kept as is.
        put("value", pValue);
    }
    
    /**
     * Gets the value.
     * @return the value
     */
    public Object getValue()
    {
        // The value comes back as an untyped object; callers must cast or check its type
        // themselves.
        return get("value");
    }
}
