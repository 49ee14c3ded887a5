package com.obnodor.rad.server.http.rest.bean.request.api;

import java.util.Map;

/**
 * Request bean for requests dealing with a specific server screen.
 */
public class ScreenRequest extends ComponentRequest
{
    /**
     * Same "parameter" key and cast as ParameterRequest, here scoped to a screen.
     */
    public void setParameter(Map<String, Object> pParameter)
    {
        put("parameter", pParameter);
    }

    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameter()
    {
        return (Map<String, Object>) get("parameter");
    }
}
