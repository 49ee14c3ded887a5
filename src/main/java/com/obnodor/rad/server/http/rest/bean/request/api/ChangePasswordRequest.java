/*
 * Holds the current and new password a device sends to change its password, each under its own key
 * in the inherited bean next to the client id.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Request REST bean for devices performing password change.
 */
public class ChangePasswordRequest extends ApplicationRequest
{

    public void setPassword(String pPassword)
    {
        put("password", pPassword);
    }
    
    public String getPassword()
    {
        return getString("password");
    }

    public void setNewPassword(String pPassword)
    {
        put("newPassword", pPassword);
    }
    
    public String getNewPassword()
    {
        return getString("newPassword");
    }

}
