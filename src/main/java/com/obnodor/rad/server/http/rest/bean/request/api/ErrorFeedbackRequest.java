/*
 * Builds a named request fixed to "feedback.error" that carries an error message and error text.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.NamedRequest;

/**
 * Bean for sending error feedback information.
 */
public class ErrorFeedbackRequest extends NamedRequest
{
    public static final String NAME = "feedback.error";

    /**
     * Setting the name here makes isRequest(NAME) true and getSimpleName() return "error" for a
     * new instance.
     */
    public ErrorFeedbackRequest()
    {
        setName(NAME);
    }

    public void setMessage(String pMessage)
    {
        put("message", pMessage);
    }

    public String getMessage()
    {
        return getString("message");
    }

    public void setError(String pError)
    {
        put("error", pError);
    }

    public String getError()
    {
        return getString("error");
    }
}
