package com.obnodor.rad.server.http.rest.bean.request.api.legacy;

import com.obnodor.rad.server.http.rest.bean.application.ui.legacy.LoginData;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Command for starting the server and sending login data. 
 */
public class LoginRequest extends ApplicationRequest
{
    /**
     * Sets the login data object containing the login names and passwords.
     * 
     * @param pData the login data
     */
    public void setLoginData(LoginData pData)
    {
        // The login data holds names and passwords and is stored as a LoginData object.
        put("loginData", pData);
    }
    
    /**
     * Gets the login data.
     * @return the login data
     */
    public LoginData getLoginData()
    {
        return get(LoginData.class, "loginData");
    }
    
    /**
     * Sets if an authentication key should be created to keep the login data on the client.
     * 
     * @param pCreateKey {@code true} to create an authentication key, {@code false} otherwise
     */
    public void setCreateAuthenticationKey(boolean pCreateKey)
    {
        // The flag is stored under "createAuthKey", a shorter key than the method name.
        put("createAuthKey", pCreateKey);
    }
    
    /**
     * Gets if an authentication key should be created by the server.
     * @return {@code true} if an authentication key should be created
     */
    public boolean isCreateAuthenticationKey()
    {
        return getBoolean("createAuthKey");
    }
}
