package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Request REST bean for devices performing password forgotten requests.
 */
public class ResetPasswordRequest extends ApplicationRequest
{

    /**
     * Single identifier for the reset, held under "identifier".
     */
    public void setIdentifier(String pIdentifier)
    {
        put("identifier", pIdentifier);
    }
    
    public String getIdentifier()
    {
        return getString("identifier");
    }

}
