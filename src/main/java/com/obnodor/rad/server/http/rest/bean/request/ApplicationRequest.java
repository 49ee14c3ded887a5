package com.obnodor.rad.server.http.rest.bean.request;

import com.obnodor.rad.server.http.rest.bean.AbstractBean;

/**
 * Bean that contains information always required to use the REST API.
 */
public class ApplicationRequest extends AbstractBean
{
    /**
     * Base of every request bean; clientId is stored untyped under "clientId" and read back as
     * stored.
     */
    public void setClientId(Object pClientId)
    {
        put("clientId", pClientId);
    }

    public Object getClientId()
    {
        return get("clientId");
    }
}
