/*
 * Carries a free-form parameter map beside the client id.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

import java.util.Map;

/**
 * Request bean for requests dealing with a parameter object.
 */
public class ParameterRequest extends ApplicationRequest
{
    public void setParameter(Map<String, Object> pParameter)
    {
        put("parameter", pParameter);
    }

    /**
     * The cast is unchecked: a non-Map value fails here with ClassCastException, while key and
     * value types are not checked.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getParameter()
    {
        return (Map<String, Object>) get("parameter");
    }
}
