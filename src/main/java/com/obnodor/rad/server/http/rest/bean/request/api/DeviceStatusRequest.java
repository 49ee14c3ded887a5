/*
 * Holds the display and locale state a device reports: screen size, language and time-zone codes,
 * and an optional dark-mode flag, each under a fixed key of the inherited bean. StartupRequest
 * extends it, so these keys also travel with startup data.
 */
package com.obnodor.rad.server.http.rest.bean.request.api;

import com.obnodor.rad.server.http.rest.bean.request.ApplicationRequest;

/**
 * Request REST bean for devices reporting their current device status.
 */
public class DeviceStatusRequest extends ApplicationRequest
{

    public void setScreenWidth(int pScreenWidth)
    {
        put("screenWidth", pScreenWidth);
    }
    
    public int getScreenWidth()
    {
        return getInteger("screenWidth");
    }

    public void setScreenHeight(int pScreenHeight)
    {
        put("screenHeight", pScreenHeight);
    }
    
    public int getScreenHeight()
    {
        return getInteger("screenHeight");
    }

    public void setLanguageCode(String pLangCode)
    {
        put("langCode", pLangCode);
    }
    
    public String getLanguageCode()
    {
        return getString("langCode");
    }

    public void setTimeZoneCode(String pTimeZoneCode)
    {
        put("timeZoneCode", pTimeZoneCode);
    }

    public String getTimeZoneCode()
    {
        return getString("timeZoneCode");
    }

    /**
     * Tells an absent flag from a false one, which isDarkMode cannot do because it returns only a
     * boolean.
     */
    public boolean isDarkModeSet()
    {
        return containsKey("darkMode");
    }

    public void setDarkMode(boolean pDarkMode)
    {
        put("darkMode", pDarkMode);
    }

    public boolean isDarkMode()
    {
        return getBoolean("darkMode");
    }
}
