package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Request bean for requests dealing with a specific server 
 * component.
 */
public class ComponentRequest extends ApplicationRequest
{
    /**
     * Identifies the server component the request is aimed at.
     */
    public void setComponentId(String pId)
    {
        put("componentId", pId);
    }

    public String getComponentId()
    {
        return getString("componentId");
    }
}
