/*
 * Collects what a device sends to log in: user name, password, optional new password, confirmation
 * code, login mode and whether to create an authentication key. The mode is stored as text with
 * its first letter lowered and rebuilt into ILogin.LoginMode on read.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.apps.projx.ILogin;
import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;
import com.obnodor.util.type.StringUtil;

/**
 * Request REST bean for devices performing logins.
 */
public class LoginRequest extends ApplicationRequest
{
    public void setUserName(String pUserName)
    {
        // The key is "username", while StartupRequest uses "userName".
        put("username", pUserName);
    }

    public String getUserName()
    {
        return getString("username");
    }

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

    public void setCreateAuthenticationKey(boolean pCreateKey)
    {
        put("createAuthKey", pCreateKey);
    }

    public boolean isCreateAuthenticationKey()
    {
        return getBoolean("createAuthKey");
    }
    
    public void setMode(ILogin.LoginMode pMode)
    {
        put("mode", (pMode != null) ? StringUtil.firstCharLower(pMode.toString()) : null);
    }

    /**
     * With no stored mode the result is Manual; otherwise the first letter is raised again so
     * valueOf finds the constant, and text matching none throws IllegalArgumentException.
     */
    public ILogin.LoginMode getMode()
    {
        String sMode = (String) get("mode");
        if (sMode == null)
        {
            return ILogin.LoginMode.Manual;
        }
        return ILogin.LoginMode.valueOf(StringUtil.firstCharUpper(sMode));
    }

    public void setConfirmationCode(String pCode)
    {
        put("confirmationCode", pCode);
    }

    public String getConfirmationCode()
    {
        return getString("confirmationCode");
    }
}
